// Stand-in for the platform's kd.bos.metadata.PublishAppMeta: an app an entity is published to.
package kd.bos.metadata;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "t_meta_publishapp")
public class PublishAppMeta {

    private String id;
    private String bizObjId;

    @SimplePropertyAttribute(alias = "FID", isPrimaryKey = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FBizObjId")
    public String getBizObjId() {
        return bizObjId;
    }

    public void setBizObjId(String bizObjId) {
        this.bizObjId = bizObjId;
    }
}
