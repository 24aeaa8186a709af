// Stand-in for the platform's kd.bos.entity.property.LongProp: a whole-number field held as a long (ids too).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class LongProp extends PKFieldProp implements ISimpleProperty {

    @Override
    public String getColumnType() {
        return "bigint";
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString().trim());
    }

    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }
}
