// Stand-in for the platform's kd.bos.metadata.PermissionMeta: a permission item of an entity.
package kd.bos.metadata;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "t_meta_permmeta")
public class PermissionMeta {

    private String id;
    private String entityTypeId;

    @SimplePropertyAttribute(alias = "FID", isPrimaryKey = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FDEntityTypeId")
    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
