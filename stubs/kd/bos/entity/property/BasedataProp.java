// Stand-in for the platform's kd.bos.entity.property.BasedataProp: a reference to a row of another entity, kept as its id.
package kd.bos.entity.property;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends FieldProp implements IComplexProperty {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's type. */
    @JSONField(serialize = false)
    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** The referenced entity's id property. */
    @JSONField(serialize = false)
    public DynamicProperty getRefIdProp() {
        return getComplexType().getPrimaryKey();
    }

    @Override
    public String getColumnType() {
        // a reference to an entity with text ids (apps, forms) keeps the id as text
        return EntityMetadataCache.hasTextPk(baseEntityId) ? "varchar(64)" : "bigint";
    }
}
