// Stand-in for the platform's kd.bos.print.core.data.field.DateField: a date value.
package kd.bos.print.core.data.field;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateField extends Field {
    public DateField(Date value) {
        super(value);
    }

    @Override
    protected String format() {
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) getValue());
    }
}
