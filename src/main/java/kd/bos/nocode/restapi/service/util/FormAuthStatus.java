/*
 * Lists five authorization statuses, each pairing a string code from "1" to "5" with a display
 * label.
 */
package kd.bos.nocode.restapi.service.util;

public enum FormAuthStatus {
    STATUS_1("1", "审核中"),
    STATUS_2("2", "否"),
    STATUS_3("3", "是"),
    STATUS_4("4", "已弃权"),
    STATUS_5("5", "已撤销");

    private final String value;
    private final String desc;

    FormAuthStatus(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
