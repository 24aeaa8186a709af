/*
 * Lists the statistic kinds a field report can produce, each with a lowercase code used as a map
 * key, a short Chinese title and a longer description, and resolves a code back to its constant.
 */
package kd.bos.nocode.restapi.service.statistics.constant;

import java.util.Optional;

public enum ReportTypeEnum {

    GROUP("group", "分组统计", "分组统计"),
    SPECIAL_GROUP_VALUE("specialGroupValue", "分组值统计", "指定分组值统计"),
    SUMMARY("summary", "合计", "分组合计"),
    AGG("agg", "聚合统计", "聚合统计"),
    AVG("avg", "平均", "平均"),
    SUM("sum", "求和", "求和"),
    MAX("max", "最大值", "最大值"),
    MIN("min", "最小值", "最小值"),
    IS_FILLED("isFilled", "是否填写", "是否填写"),
    TOTAL("total", "合计", "总条数合计"),
    ;

    ReportTypeEnum(String code, String title, String desc) {
        this.code = code;
        this.title = title;
        this.desc = desc;
    }

    private final String code;

    private final String title;

    private final String desc;

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Scans the constants in declaration order and compares codes ignoring case, so "AVG" finds
     * AVG. A null or unknown code yields an empty Optional rather than an exception.
     */
    public static Optional<ReportTypeEnum> getByCode(String code) {
        for (ReportTypeEnum value : ReportTypeEnum.values()) {
            if (value.getCode().equalsIgnoreCase(code)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
