// Stand-in for the platform's kd.bos.entity.property.TimeProp: a time-of-day field (seconds of the day).
package kd.bos.entity.property;

public class TimeProp extends IntegerProp {
}
