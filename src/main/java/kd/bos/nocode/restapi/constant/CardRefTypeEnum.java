/*
 * Two card reference kinds, each carrying a string flag: "0" for START_PAGE, "1" for FORM.
 */
package kd.bos.nocode.restapi.constant;

public enum CardRefTypeEnum {
    START_PAGE("0"),
    FORM("1");

    private final String flag;

    CardRefTypeEnum(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return this.flag;
    }
}
