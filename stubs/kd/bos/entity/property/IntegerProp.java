// Stand-in for the platform's kd.bos.entity.property.IntegerProp: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class IntegerProp extends FieldProp implements ISimpleProperty {

    @Override
    public String getColumnType() {
        return "integer";
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || "".equals(value) ? 0 : Integer.parseInt(value.toString().trim());
    }

    @Override
    public Class<?> getPropertyType() {
        return Integer.class;
    }
}
