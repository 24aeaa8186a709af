// Stand-in for the platform's kd.bos.metadata.entity.DesignEntityMeta: the design row of entity metadata (t_meta_entitydesign).
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.metadata.DesignMeta;

@DataEntityTypeAttribute(tableName = "t_meta_entitydesign")
public class DesignEntityMeta extends DesignMeta {
}
