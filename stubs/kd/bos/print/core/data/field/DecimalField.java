// Stand-in for the platform's kd.bos.print.core.data.field.DecimalField: a number printed with its scale.
package kd.bos.print.core.data.field;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalField extends Field {
    private boolean showZero = true;
    private int scale = -1;

    public DecimalField(BigDecimal value) {
        super(value);
    }

    public void setShowZero(boolean showZero) { this.showZero = showZero; }
    public void setScale(int scale) { this.scale = scale; }

    @Override
    protected String format() {
        BigDecimal value = (BigDecimal) getValue();
        if (!showZero && value.signum() == 0) {
            return "";
        }
        return (scale < 0 ? value : value.setScale(scale, RoundingMode.HALF_UP)).toPlainString();
    }
}
