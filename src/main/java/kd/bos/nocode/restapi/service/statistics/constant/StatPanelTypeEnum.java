/*
 * Names the kinds of statistics panel (text, number, total and is-filled), each with a lowercase
 * code and a Chinese description read through the getters.
 */
package kd.bos.nocode.restapi.service.statistics.constant;

public enum StatPanelTypeEnum {

    TEXT("text", "文本类"),
    DECIMAL("decimal", "数字类"),
    TOTAL("total", "合计类"),
    FILLED("filled", "是否填写类"),
    ;
    private final String code;
    private final String desc;

    StatPanelTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

}
