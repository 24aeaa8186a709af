// Stand-in for the platform's kd.bos.entity.property.DateTimeProp: a date and time field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DateTimeProp extends FieldProp implements ISimpleProperty {

    @Override
    public String getColumnType() {
        return "timestamp";
    }

    @Override
    public Object convert(Object value) {
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /** 日期范围的开始字段（与 relateDateTimeRange 字段组成范围） */
    private boolean startDateTimeRange;
    private String relateDateTimeRange;
    /** 1 日期，2 日期时间 */
    private int regionType = 2;

    public boolean isStartDateTimeRange() {
        return startDateTimeRange;
    }

    public void setStartDateTimeRange(String startDateTimeRange) {
        this.startDateTimeRange = Boolean.parseBoolean(startDateTimeRange);
    }

    public String getRelateDateTimeRange() {
        return relateDateTimeRange;
    }

    public void setRelateDateTimeRange(String relateDateTimeRange) {
        this.relateDateTimeRange = relateDateTimeRange;
    }

    public int getRegionType() {
        return regionType;
    }

    public void setRegionType(String regionType) {
        this.regionType = Integer.parseInt(regionType);
    }

    /** The format an imported date-time text is parsed with. */
    public java.text.DateFormat getDateFormat() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
