/*
 * Converts a BigDecimal value into a DecimalField that carries a zero-display flag and a scale
 * chosen by the property's kind. When thousands grouping is on, the field also gets display text
 * formatted with '.' as the decimal point and ',' as the grouping separator. Empty values return
 * the default field. formatNumber can also trim trailing zeros while keeping a closing parenthesis
 * in place.
 */
package kd.bos.nocode.restapi.service.print.dataprovider.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.restapi.service.print.dataprovider.DefaultField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;

public class DecimalPropConvert extends BaseConvert {
    @Override
    Field convertToField(ConvertParam param) {
        IDataEntityProperty property = param.getProperty();
        Object value = param.getValue();
        if (ObjectUtils.isEmpty(value)) {
            return DefaultField.getDefaultField();
        }
        // The value must be a BigDecimal and the property a NoCodeDecimalProp, otherwise these
        // casts throw ClassCastException.
        BigDecimal decimal = (BigDecimal) value;
        DecimalField field = new DecimalField(decimal);
        NoCodeDecimalProp decimalProp = (NoCodeDecimalProp) property;
        field.setShowZero(decimalProp.isZeroShow());
        int defaultScale = getDefaultScale(decimalProp);
        field.setScale(defaultScale);
        boolean thousandsSeparator = decimalProp.getThousandsSeparator();
        if (thousandsSeparator) {
            char decimalPoint = '.';
            char numSeparator = ',';
            String numGroupFormat = "###,###";
            String id = "";
            // The id is empty and "-" is the negative sign, so at scale 2 the value 1234567.5 is
            // grouped by thousands and padded to at least two decimals.
            NumberFormatObject numberformatObj = new NumberFormatObject(decimalPoint, numSeparator, id, numGroupFormat, "-");
            numberformatObj.setGroupingUsed(thousandsSeparator);
            // ignoreTailZero is false here, so zeros padded up to the scale are kept.
            String display = formatNumber(decimal, numberformatObj, false, defaultScale);
            field.setDisplayVal(display);
        }
        return field;
    }

    protected String formatNumber(BigDecimal value, NumberFormatObject numberformatObj, boolean ignoreTailZero,int scale) {
        FormatObject formatObject = new FormatObject();
        // A scale of -1 keeps the value's own scale, so 3.140 keeps three fraction digits.
        if (scale==-1) {
            //强制按照原始精度展示
            scale = value.scale();
        }
        // Only the minimum number of fraction digits is set, so shorter fractions are padded with
        // zeros up to the scale.
        numberformatObj.setMinimumFractionDigits(scale);
        formatObject.setNumberFormat(numberformatObj);
        String num = FormatFactory.get(FormatTypes.Number).getFormat(formatObject).format(value);
        if (ignoreTailZero && num.contains(".")) {
            String suffix = "";
            // A closing parenthesis is removed before trimming and added back afterwards, so
            // "(1.500)" becomes "(1.5)".
            if (num.endsWith(")")) {
                suffix = ")";
                num = num.substring(0, num.length() - 1);
            }
            // The pattern is anchored at the end, so all trailing zeros go: "2.500" becomes "2.5",
            // and "3.000" becomes "3." and then "3".
            num = num.replaceAll("0+?$", "");// 去掉后面无用的零
            num = num.replaceAll("[.]$", "");// 如小数点后面全是零则去掉小数点
            num = num + suffix;
        }
        return num;
    }

    /**
     * Price and amount scales come from the "pp" and "ap" entries of the main currency format and
     * are checked before the plain DecimalProp branch; 2 stays only when no branch matches.
     */
    private int getDefaultScale(DecimalProp property) {
        int scale = 2;
        if (property instanceof PriceProp) {
            scale = (int) FmtInfoUtils.getMainCurrencyFmt().get("pp");
        } else if (property instanceof AmountProp) {
            scale = (int) FmtInfoUtils.getMainCurrencyFmt().get("ap");
        } else if (property instanceof DecimalProp) {
            scale = property.getScale();
        }
        return scale;
    }
}
