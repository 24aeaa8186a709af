/*
 * Carries one filter row from a client: the field name, the field type, a compare type id and the
 * values to compare against.
 */
package kd.bos.nocode.ext.metadata.entity.filter.pojo;

import java.util.List;

/**
 * 一行过滤条件：字段、字段类型、比较方式和值。
 */
public class FilterItem {
    private String fieldName;
    private String fieldType;
    private String compareType;
    /**
     * A list of wrapped values, so one row can hold several values; it is null until set.
     */
    private List<FilterValue> value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
