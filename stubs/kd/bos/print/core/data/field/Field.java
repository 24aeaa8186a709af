// Stand-in for the platform's kd.bos.print.core.data.field.Field: a printed value and its display text.
package kd.bos.print.core.data.field;

public abstract class Field {
    private Object value;
    private String displayVal;

    protected Field(Object value) {
        this.value = value;
    }

    public Object getValue() { return value; }
    public void setDisplayVal(String displayVal) { this.displayVal = displayVal; }

    /** 打印出的文本：设置了显示值用显示值，否则由值得出 */
    public String getDisplayVal() {
        return displayVal != null ? displayVal : format();
    }

    protected String format() {
        return value == null ? "" : String.valueOf(value);
    }
}
