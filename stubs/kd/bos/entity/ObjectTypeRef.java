// Stand-in for the platform's kd.bos.entity.ObjectTypeRef: an entity type another one refers to.
package kd.bos.entity;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "t_meta_objecttyperef")
public class ObjectTypeRef {

    private long id;
    private String objectTypeId;
    private String refObjectTypeId;

    @SimplePropertyAttribute(alias = "FID", isPrimaryKey = true)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FObjectTypeId")
    public String getObjectTypeId() {
        return objectTypeId;
    }

    public void setObjectTypeId(String objectTypeId) {
        this.objectTypeId = objectTypeId;
    }

    @SimplePropertyAttribute(alias = "FRefObjectTypeId")
    public String getRefObjectTypeId() {
        return refObjectTypeId;
    }

    public void setRefObjectTypeId(String refObjectTypeId) {
        this.refObjectTypeId = refObjectTypeId;
    }
}
