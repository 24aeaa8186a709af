// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: a data entity whose values are kept by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                Object value = ((DynamicProperty) p).getDefaultValue();
                if (value instanceof DynamicObjectCollection) {
                    value = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), this);
                }
                if (value != null) {
                    values.put(p.getName(), value);
                }
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    private String key(String name) {
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        return p == null ? name : p.getName();
    }

    public Object get(String name) {
        return values.get(key(name));
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /** The value of the type's property at the index. */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        values.put(key(name), p instanceof DynamicProperty ? ((DynamicProperty) p).convert(value) : value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name));
    }

    public Object getPkValue() {
        return type == null || type.getPrimaryKey() == null ? values.get("id") : get(type.getPrimaryKey().getName());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).longValue() : v == null || "".equals(v) ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        return (ILocaleString) get(name);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
