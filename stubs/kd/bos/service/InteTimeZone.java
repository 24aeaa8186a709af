// Stand-in for the platform's kd.bos.service.InteTimeZone: formats a date in the system time zone.
package kd.bos.service;

import java.text.DateFormat;
import java.util.Date;

public class InteTimeZone {

    public static InteTimeZone getSysTimeZone() {
        return new InteTimeZone();
    }

    public String format(Date date, DateFormat format) {
        format.setTimeZone(KDDateUtils.getSysTimeZone());
        return format.format(date);
    }
}
