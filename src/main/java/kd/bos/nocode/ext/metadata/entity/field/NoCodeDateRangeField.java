/*
 * Date range field that records the keys and names of the start and end date fields it is built
 * from, stored in a DATE column.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.sql.Types;

import kd.bos.nocode.ext.property.NoCodeDateTimeProp;

/**
 * 无代码时间范围字段：由开始、结束两个日期字段组成
 */
public class NoCodeDateRangeField extends AbstractNoCodeField<NoCodeDateTimeProp> {

    /**
     * Key of the start date field; this and the other three strings stay null until set.
     */
    private String startDateFieldKey;
    private String endDateFieldKey;
    private String startDateFieldName;
    private String endDateFieldName;

    public NoCodeDateRangeField() {
        setFieldDBType(Types.DATE);
    }

    @Override
    public NoCodeDateTimeProp createDynamicProperty() {
        // Unlike NoCodeDateField, no format type or format string is set on this property.
        return new NoCodeDateTimeProp();
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldName() {
        return startDateFieldName;
    }

    public void setStartDateFieldName(String startDateFieldName) {
        this.startDateFieldName = startDateFieldName;
    }

    public String getEndDateFieldName() {
        return endDateFieldName;
    }

    public void setEndDateFieldName(String endDateFieldName) {
        this.endDateFieldName = endDateFieldName;
    }
}
