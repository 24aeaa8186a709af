/*
 * Holds one pair of field keys: a field on the referenced bill and the field on the current bill
 * that receives its value. It is a plain mutable bean with no checks.
 */
package kd.bos.nocode.metadata;

/**
 * 关联单据字段的数据填充：选中关联单据后，把它的字段值带到本单的字段
 */
public class DataFillMap {

    /** 关联单据上的字段标识 */
    private String refBillFieldKey;

    /** 本单上的字段标识 */
    private String currBillFieldKey;

    public String getRefBillFieldKey() {
        return refBillFieldKey;
    }

    public void setRefBillFieldKey(String refBillFieldKey) {
        this.refBillFieldKey = refBillFieldKey;
    }

    public String getCurrBillFieldKey() {
        return currBillFieldKey;
    }

    public void setCurrBillFieldKey(String currBillFieldKey) {
        this.currBillFieldKey = currBillFieldKey;
    }
}
