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
}
