// Stand-in for the platform's kd.bos.entity.property.PKFieldProp: a field that can be a primary key.
package kd.bos.entity.property;

public abstract class PKFieldProp extends FieldProp {

    /** Tells whether a key value is empty (not yet given). */
    public interface ValueComparator {
        boolean compareValue(Object value);
    }

    public ValueComparator getValueComparator() {
        return value -> value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0);
    }
}
