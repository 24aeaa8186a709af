// Stand-in for the platform's kd.bos.print.core.data.field.NullField: no value.
package kd.bos.print.core.data.field;

public class NullField extends Field {
    private NullField() {
        super(null);
    }

    public static NullField get() {
        return new NullField();
    }
}
