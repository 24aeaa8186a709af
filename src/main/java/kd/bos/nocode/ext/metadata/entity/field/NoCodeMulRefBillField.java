/*
 * Metadata for a field that stores keys of referenced bills, holding the referenced bill's entity
 * id, a display property, fill mappings, a delimiter and a multi-select flag;
 * createDynamicProperty copies the entity id and the display property into a NoCodeMulRefBillProp.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.metadata.DataFillMap;
import kd.bos.nocode.metadata.INoCodeRefBillField;

/**
 * 关联单据字段：存关联单据的主键（多个时逗号分隔），可把关联单据的字段值带到本单
 */
public class NoCodeMulRefBillField extends AbstractNoCodeField<NoCodeMulRefBillProp> implements INoCodeRefBillField {

    /** 关联的单据标识 */
    private String billEntityIdEx;

    /**
     * Starts as an empty mutable list, so getDataFill returns null only after setDataFill(null).
     */
    private List<DataFillMap> dataFill = new ArrayList<>();

    /** 显示的关联单据字段 */
    private String propsDisplay;

    /** 多选值的分隔符 */
    private String delimiter = "";

    /** 是否多选：1 多选 */
    private int multi;

    public NoCodeMulRefBillField() {
        // Every new instance starts with field length 1000.
        setFieldLen(1000);
    }

    public String getBillEntityIdEx() {
        return billEntityIdEx;
    }

    public void setBillEntityIdEx(String billEntityIdEx) {
        this.billEntityIdEx = billEntityIdEx;
    }

    @Override
    public List<DataFillMap> getDataFill() {
        return dataFill;
    }

    public void setDataFill(List<DataFillMap> dataFill) {
        this.dataFill = dataFill;
    }

    @Override
    public NoCodeMulRefBillProp createDynamicProperty() {
        NoCodeMulRefBillProp prop = new NoCodeMulRefBillProp();
        // Only the entity id and the display property reach the property; dataFill, delimiter and
        // multi are not copied.
        prop.setBillEntityId(billEntityIdEx);
        prop.setMainDisplayProperty(propsDisplay);
        return prop;
    }

    @Override
    public String getBillEntityId() {
        // Returns the same value as getBillEntityIdEx, exposed through the interface method.
        return billEntityIdEx;
    }

    @Override
    public boolean isMultiSelect() {
        // Only the value 1 means multi-select; 0, 2 or a negative value all read as single-select.
        return multi == 1;
    }

    @Override
    public String getPropsDisplay() {
        return propsDisplay;
    }

    public void setPropsDisplay(String propsDisplay) {
        this.propsDisplay = propsDisplay;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public int getMulti() {
        return multi;
    }

    public void setMulti(int multi) {
        this.multi = multi;
    }
}
