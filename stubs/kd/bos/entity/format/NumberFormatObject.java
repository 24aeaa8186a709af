// Stand-in for the platform's kd.bos.entity.format.NumberFormatObject: number format settings.
package kd.bos.entity.format;

public class NumberFormatObject {
    private final char decimalPoint;
    private final char groupSeparator;
    private final String groupFormat;
    private final String negative;
    private boolean groupingUsed;
    private int minimumFractionDigits;

    public NumberFormatObject(char decimalPoint, char groupSeparator, String id, String groupFormat, String negative) {
        this.decimalPoint = decimalPoint;
        this.groupSeparator = groupSeparator;
        this.groupFormat = groupFormat;
        this.negative = negative;
    }

    public char getDecimalPoint() { return decimalPoint; }
    public char getGroupSeparator() { return groupSeparator; }
    public String getGroupFormat() { return groupFormat; }
    public String getNegative() { return negative; }
    public boolean isGroupingUsed() { return groupingUsed; }
    public void setGroupingUsed(boolean groupingUsed) { this.groupingUsed = groupingUsed; }
    public int getMinimumFractionDigits() { return minimumFractionDigits; }
    public void setMinimumFractionDigits(int minimumFractionDigits) { this.minimumFractionDigits = minimumFractionDigits; }
}
