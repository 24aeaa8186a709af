/*
 * One drop-down option: label, value and background colour, each null until set.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 下拉框字段的一个选项：显示名、值（URL 编码）与背景色
 */
public class SelectItem {

    /**
     * When this is null, NoCodeSelectItemField shows the value in its place.
     */
    private LocaleString label;
    private String value;
    private String bgc;

    public LocaleString getLabel() {
        return label;
    }

    public void setLabel(LocaleString label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getBgc() {
        return bgc;
    }

    public void setBgc(String bgc) {
        this.bgc = bgc;
    }
}
