/*
 * Lists the repeat periods for a timed trigger, each pairing a lowercase code with a Chinese
 * display name. No lookup by code is offered here.
 */
package kd.bos.nocode.constant;

/**
 * 定时触发的周期
 */
public enum LoopTypeEnum {
    DAY("day", "每天"),
    WEEK("week", "每周"),
    MONTH("month", "每月"),
    YEAR("year", "每年");

    private final String code;
    private final String name;

    LoopTypeEnum(String code, String name) {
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
