/*
 * One saved condition row: a field name, a compare type id and an untyped value.
 * NoCodeBizButtonAp.EnableFilter uses it; unlike the entity-filter FilterItem, it has no field
 * type and holds a single Object value.
 */
package kd.bos.nocode.ext.metadata.wf.info;

/**
 * 设计器中保存的一行条件（按钮可用条件、流程条件）。
 */
public class FilterItem {
    private String fieldName;
    private String compareType;
    private Object value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
