/*
 * Text property that only records refBillKey, the key of another field; nothing here resolves that
 * key.
 */
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * 无代码关联表格字段：展示引用单据字段（refBillKey）所引用单据的数据
 */
public class NoCodeRefBillTableProp extends TextProp {

    private String refBillKey;

    public String getRefBillKey() {
        return refBillKey;
    }

    public void setRefBillKey(String refBillKey) {
        this.refBillKey = refBillKey;
    }
}
