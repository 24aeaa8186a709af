/*
 * Names the two ways a flow can start, each with a code and a Chinese display name.
 */
package kd.bos.nocode.constant;

/**
 * 流程的触发方式
 */
public enum TriggerModeEnum {
    BILL("bill", "表单触发"),
    TIME("time", "定时触发");

    private final String code;
    private final String name;

    TriggerModeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
