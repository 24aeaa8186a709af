// Stand-in for the platform's kd.bos.entity.format.FormatObject: the format settings to apply.
package kd.bos.entity.format;

public class FormatObject {
    private NumberFormatObject numberFormat;

    public NumberFormatObject getNumberFormat() { return numberFormat; }
    public void setNumberFormat(NumberFormatObject numberFormat) { this.numberFormat = numberFormat; }
}
