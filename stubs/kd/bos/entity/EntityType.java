// Stand-in for the platform's kd.bos.entity.EntityType: an entity type (main entity or entry) with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    /** This type and the item types of its entries (and of theirs), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.putAll(((EntryProp) p).getItemType().getAllEntities());
            }
        }
        return all;
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) super.getProperty(name);
    }

    /** The stand-in keeps every entity in one database. */
    public String getDBRouteKey() {
        return "sys";
    }

    /** A property of this type or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType type : getAllEntities().values()) {
            IDataEntityProperty p = type.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** The fields of this type (not its entries, not the id), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
