// Stand-in for the platform's kd.bos.entity.property.DecimalProp: a number with decimals.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DecimalProp extends FieldProp implements ISimpleProperty {

    @Override
    public String getDbType() {
        return "numeric(23,10)";
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof BigDecimal ? value : "".equals(value) ? null : new BigDecimal(value.toString());
    }
}
