// Stand-in for the platform's kd.bos.entity.MainEntityType: the runtime type of a form's main entity, stored in its own table.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends EntityType {

    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    private kd.bos.dataentity.entity.LocaleString displayName;

    /** The form's caption (its number when none is defined). */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName == null ? new kd.bos.dataentity.entity.LocaleString(getName()) : displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The fields of the entity and of its entries (not the id), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    @Override
    public void registerProperty(DynamicProperty property) {
        super.registerProperty(property);
        if (property instanceof FieldProp && property != getPrimaryKey()) {
            fields.put(property.getName(), property);
        }
    }

    /** A property of the entity or of one of its entries, by name. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperty(name);
        return property != null ? property : name == null ? null : fields.get(name);
    }

    /** The number of the app the form belongs to (null where none). */
    public String getBizAppNumber() {
        String appId = kd.bos.metadata.dao.MetadataDao.getAppIdByFormId(getName());
        AppInfo app = appId == null ? null : AppMetadataCache.getAppInfo(appId);
        return app == null ? null : app.getNumber();
    }

    /** The fields of the entity and its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        return getFields();
    }

    /** The id of the app the form belongs to (null where none). */
    public String getAppId() {
        return kd.bos.metadata.dao.MetadataDao.getAppIdByFormId(getName());
    }
}
