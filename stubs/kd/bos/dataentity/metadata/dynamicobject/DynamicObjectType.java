// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: a named type whose properties
// live in a table (alias); property names are matched without regard to case.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;
    private String alias;
    private DynamicProperty primaryKey;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, IDataEntityProperty> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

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
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return name == null ? null : byName.get(name);
    }

    @SuppressWarnings("unchecked")
    public <P extends DynamicProperty & kd.bos.dataentity.metadata.ISimpleProperty> P getPrimaryKey() {
        return (P) primaryKey;
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
        byName.put(property.getName(), property);
        property.setParent(this);
    }

    /** The version of the type: a type read anew is another version. */
    public String getVersion() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** A new data entity of this type. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }
}
