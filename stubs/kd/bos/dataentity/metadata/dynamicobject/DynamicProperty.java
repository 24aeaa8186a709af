// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a named property kept in a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private String alias;
    private DynamicObjectType parent;
    private LocaleString displayName;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    @JSONField(serialize = false, deserialize = false)
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The caption (the name when none is defined). */
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The value a new data entity holds. */
    public Object getDefaultValue() {
        return null;
    }

    /** The value to keep for one given to set (or read from the database). */
    public Object convert(Object value) {
        return value;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public Class<?> getPropertyType() {
        return Object.class;
    }

    /** The column's java.sql.Types code. */
    public int getDbType() {
        return java.sql.Types.OTHER;
    }

    private final java.util.Map<String, Object> customProperties = new java.util.HashMap<>();

    /** A designer setting kept on the property (FieldRequired, …); null when the form did not set it. */
    public Object getCustomProperty(String name) {
        return customProperties.get(name);
    }
}
