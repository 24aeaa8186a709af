/*
 * Holds one untyped filter value; the no-argument constructor leaves it null until setFieldValue
 * is called.
 */
package kd.bos.nocode.ext.metadata.entity.filter.pojo;

/**
 * 过滤条件的一个值。
 */
public class FilterValue {
    private Object fieldValue;

    public FilterValue() {
    }

    public FilterValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }
}
