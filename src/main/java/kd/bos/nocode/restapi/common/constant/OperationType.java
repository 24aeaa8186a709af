/*
 * Maps filter-based operations to the operation codes sent to the platform: "enable" and
 * "disable".
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * 按条件执行的单据操作，op 为操作编码。
 */
public enum OperationType {

    ENABLE("enable"),
    DISABLE("disable"),
    ;

    private final String op;

    OperationType(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }
}
