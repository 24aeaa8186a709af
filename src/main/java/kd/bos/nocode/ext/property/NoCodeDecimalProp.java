/*
 * Decimal property with two display flags, both set from text.
 */
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.DecimalProp;

/**
 * 无代码数字字段：精度、是否显示零、是否千分位。
 */
public class NoCodeDecimalProp extends DecimalProp {

    private boolean zeroShow = true;
    private boolean thousandsSeparator;

    public boolean isZeroShow() {
        return zeroShow;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; null or any other text
     * gives false and overrides the true default.
     */
    public void setZeroShow(String zeroShow) {
        this.zeroShow = Boolean.parseBoolean(zeroShow);
    }

    public boolean getThousandsSeparator() {
        return thousandsSeparator;
    }

    public void setThousandsSeparator(String thousandsSeparator) {
        this.thousandsSeparator = Boolean.parseBoolean(thousandsSeparator);
    }
}
