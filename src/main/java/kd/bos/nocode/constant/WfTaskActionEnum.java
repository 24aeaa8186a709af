/*
 * Maps a task action string to an action constant, defaulting to the fill-in submit action.
 */
package kd.bos.nocode.constant;

/**
 * 任务的处理动作
 */
public enum WfTaskActionEnum {
    /** 同意 */
    Consent,
    /** 驳回 */
    Reject,
    /** 终止 */
    Terminate,
    /** 填报提交 */
    handle;

    /**
     * Case-insensitive match on the name, so "consent" matches Consent; a null or unknown action
     * falls back to handle.
     */
    public static WfTaskActionEnum get(String action) {
        for (WfTaskActionEnum e : values()) {
            if (e.name().equalsIgnoreCase(action)) {
                return e;
            }
        }
        return handle;
    }
}
