/*
 * Lists the aggregate functions a formula may use; each constant's code equals its own name and is
 * read through getCode.
 */
package kd.bos.nocode.func;

/**
 * 公式中的聚合函数（对源单字段取值），disp 为显示格式化
 */
public enum AggregateFuncEnum {
    sum("sum"),
    avg("avg"),
    max("max"),
    min("min"),
    count("count"),
    disp("disp");

    private final String code;

    AggregateFuncEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
