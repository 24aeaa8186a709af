/*
 * Single related-bill field that stores one key in a BIGINT column, along with the referenced
 * bill, its display fields and fill-back mappings. getBillEntityId returns billEntityIdEx, and
 * isMultiSelect is always false.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.metadata.DataFillMap;
import kd.bos.nocode.metadata.INoCodeRefBillField;

/**
 * 关联单据字段（单选）：存关联单据的主键，可把关联单据的字段值带到本单
 */
public class NoCodeRefBillField extends AbstractNoCodeField<NoCodeRefBillProp> implements INoCodeRefBillField {

    /** 关联的单据标识 */
    private String billEntityIdEx;

    /** 显示的关联单据字段 */
    private String propsDisplay;

    /**
     * Starts as an empty list.
     */
    private List<DataFillMap> dataFill = new ArrayList<>();

    public NoCodeRefBillField() {
        setFieldDBType(Types.BIGINT);
    }

    public String getBillEntityIdEx() {
        return billEntityIdEx;
    }

    public void setBillEntityIdEx(String billEntityIdEx) {
        this.billEntityIdEx = billEntityIdEx;
    }

    @Override
    public String getBillEntityId() {
        return billEntityIdEx;
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public String getPropsDisplay() {
        return propsDisplay;
    }

    public void setPropsDisplay(String propsDisplay) {
        this.propsDisplay = propsDisplay;
    }

    @Override
    public List<DataFillMap> getDataFill() {
        return dataFill;
    }

    public void setDataFill(List<DataFillMap> dataFill) {
        this.dataFill = dataFill;
    }

    @Override
    public NoCodeRefBillProp createDynamicProperty() {
        NoCodeRefBillProp prop = new NoCodeRefBillProp();
        // The referenced bill is set as the property's base entity, with propsDisplay as its main
        // display property; each call builds a new property.
        prop.setBaseEntityId(billEntityIdEx);
        prop.setMainDisplayProperty(propsDisplay);
        return prop;
    }
}
