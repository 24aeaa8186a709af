// Stand-in for the platform's kd.bos.print.core.data.field.DateTimeField: a date-time value.
package kd.bos.print.core.data.field;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class DateTimeField extends Field {
    public DateTimeField(Timestamp value) {
        super(value);
    }

    @Override
    protected String format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getValue());
    }
}
