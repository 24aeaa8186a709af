/*
 * Lists the no-code filter compare types. Each has an id used in filter expressions, a display
 * name, and the operator code sent to the platform filter. Several ids share one operator, e.g.
 * EMPTY and ENUM_EQ both give EQ, and DATE_NOT_BETWEEN gives NI. getById scans the constants for
 * an exact, case-sensitive id match and returns null when none matches or the id is null.
 */
package kd.bos.nocode.ext.constant;

import java.util.Arrays;

/**
 * 无代码过滤的比较方式（id 同时为过滤表达式中的操作符代码）。
 */
public enum CompareTypeEnum {
    EQUAL("EQ", "等于", "EQ"),
    NOTEQUAL("NQ", "不等于", "NQ"),
    LIKE("CS", "包含", "CS"),
    NOTLIKE("NC", "不包含", "NC"),
    LEFTLIKE("BG", "开头是", "BG"),
    RIGHTLIKE("ED", "结尾是", "CS"),
    GREATER("BT", "大于", "BT"),
    LESS("LT", "小于", "LT"),
    GREATEROREQUAL("BQ", "大于等于", "BQ"),
    LESSOREQUAL("LQ", "小于等于", "LQ"),
    IN("IN", "是其中一个", "IN"),
    NOTIN("NI", "不是其中任何一个", "NI"),
    EMPTY("EMPTY", "为空", "EQ"),
    NOTEMPTY("NOTEMPTY", "不为空", "NQ"),
    ENUM_EQ("ENUM_EQ", "状态是其中一个", "EQ"),
    DATE_LT("DATE_LT", "早于", "LT"),
    DATE_BT("DATE_BT", "晚于", "BT"),
    DATE_NOT_BETWEEN("DATE_NB", "不在…中", "NI"),
    CURRENT_USER("701", "当前用户", "EQ");

    private final String id;
    private final String name;
    private final String operate;

    CompareTypeEnum(String id, String name, String operate) {
        this.id = id;
        this.name = name;
        this.operate = operate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** FilterVisitor 的操作符代码 */
    public String getOperate() {
        return operate;
    }

    public static CompareTypeEnum getById(String id) {
        return Arrays.stream(values()).filter(e -> e.id.equals(id)).findFirst().orElse(null);
    }
}
