// Stand-in for the platform's kd.bos.metadata.entity.RuntimeEntityMeta: a built piece of an entity's runtime metadata.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.metadata.RuntimeMeta;

@DataEntityTypeAttribute(tableName = "t_meta_entityruntime")
public class RuntimeEntityMeta extends RuntimeMeta {
}
