// Stand-in for the platform's kd.bos.entity.format.FormatFactory: number formats built on java.text.DecimalFormat.
package kd.bos.entity.format;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;

public class FormatFactory {

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory();
    }

    /** 按设置生成 java.text 数字格式：分组、小数位数、小数点与分隔符 */
    public Format getFormat(FormatObject formatObject) {
        NumberFormatObject number = formatObject.getNumberFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(number.getDecimalPoint());
        symbols.setGroupingSeparator(number.getGroupSeparator());
        symbols.setMinusSign(number.getNegative().charAt(0));
        DecimalFormat format = new DecimalFormat("#,##0", symbols);
        format.setGroupingUsed(number.isGroupingUsed());
        format.setGroupingSize(number.getGroupFormat().length() - number.getGroupFormat().lastIndexOf(',') - 1);
        format.setMinimumFractionDigits(number.getMinimumFractionDigits());
        format.setMaximumFractionDigits(number.getMinimumFractionDigits());
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }
}
