// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a named property kept in a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private String alias;
    private LocaleString displayName;
    private DynamicObjectType parent;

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

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    @JSONField(serialize = false, deserialize = false)
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }
}
