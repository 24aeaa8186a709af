// Stand-in for the platform's kd.bos.entity.datamodel.BasedataItem: a basedata reference as imported (entity, field, value),
// the key under which its found id is kept.
package kd.bos.entity.datamodel;

import java.util.Objects;

public class BasedataItem {

    private final String entityNumber;
    private final String field;
    private final Object value;

    public BasedataItem(String entityNumber, String field, Object value) {
        this.entityNumber = entityNumber;
        this.field = field;
        this.value = value == null ? null : value.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BasedataItem && Objects.equals(entityNumber, ((BasedataItem) o).entityNumber)
                && Objects.equals(field, ((BasedataItem) o).field) && Objects.equals(value, ((BasedataItem) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityNumber, field, value);
    }
}
