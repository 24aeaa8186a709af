/*
 * Format type codes for date fields: date only, or date with time.
 */
package kd.bos.nocode.ext.constant;

/**
 * 日期字段的格式类型（NoCodeDateTimeProp.formatType）。
 */
public enum DateFormatEnum {
    DATE("date"),
    DATETIME("datetime");

    private final String code;

    DateFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
