// Stand-in for the platform's kd.bos.entity.property.DateProp: a date field without time.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
