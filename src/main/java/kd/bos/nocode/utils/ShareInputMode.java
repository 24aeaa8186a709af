/*
 * Maps the stored inputMode text of a share setting to one of two modes, matching
 * case-insensitively and falling back to INPUT.
 */
package kd.bos.nocode.utils;

/**
 * 新增分享的填写方式：仅填写，或填写后可编辑
 */
public enum ShareInputMode {
    INPUT("input"),
    INPUT_EDIT("input_edit");

    private final String value;

    ShareInputMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 分享配置中的 inputMode；未知时为仅填写
     */
    public static ShareInputMode fromValue(String value) {
        for (ShareInputMode mode : values()) {
            if (mode.value.equalsIgnoreCase(value)) {
                return mode;
            }
        }
        // Null, empty and unknown values all end here, because equalsIgnoreCase returns false for
        // null.
        return INPUT;
    }
}
