/*
 * Single reference property that keeps a display property name. It reports the base entity id
 * inherited from RefBillProp as both the bill entity id and the bill entity number.
 */
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.RefBillProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 无代码引用单据字段：保存所引用单据的id
 */
public class NoCodeRefBillProp extends RefBillProp implements INoCodeRefBillProp {

    private String mainDisplayProperty;

    @Override
    public String getBillEntityId() {
        return getBaseEntityId();
    }

    @Override
    public String getBillEntityNumber() {
        return getBaseEntityId();
    }

    @Override
    public String getMainDisplayProperty() {
        return mainDisplayProperty;
    }

    public void setMainDisplayProperty(String mainDisplayProperty) {
        this.mainDisplayProperty = mainDisplayProperty;
    }

    /** 显示字段 */
    public String getDisplayProp() {
        // Returns the same value as getMainDisplayProperty.
        return mainDisplayProperty;
    }
}
