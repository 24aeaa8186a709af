// Stand-in for the platform's kd.bos.dataentity.entity.ObjectConverter: a value converted to text or a number.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public class ObjectConverter {

    private ObjectConverter() {
    }

    /** @throws NumberFormatException text that is no number, to a number */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        if (type == String.class) {
            return (T) value.toString();
        }
        if (type == BigDecimal.class) {
            String text = value.toString().trim();
            return text.isEmpty() ? null : (T) new BigDecimal(text);
        }
        throw new IllegalArgumentException("cannot convert to " + type.getName());
    }
}
