// Stand-in for the platform's kd.bos.entity.property.DecimalProp: a decimal number field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DecimalProp extends FieldProp implements ISimpleProperty {

    @Override
    public String getColumnType() {
        return "numeric";
    }

    @Override
    public Class<?> getPropertyType() {
        return BigDecimal.class;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        if ("".equals(value)) {
            return null;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            // text that is no number is kept as given: the save operation refuses its bill
            return value;
        }
    }

    private int precision = 23;
    private int scale = 2;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(String precision) {
        this.precision = Integer.parseInt(precision);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = Integer.parseInt(scale);
    }

    /** "12.5%" → "0.125" */
    public static String percentToDoubleString(String percent) {
        return new java.math.BigDecimal(percent.substring(0, percent.length() - 1).trim()).movePointLeft(2).toPlainString();
    }
}
