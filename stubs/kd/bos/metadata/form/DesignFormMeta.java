// Stand-in for the platform's kd.bos.metadata.form.DesignFormMeta: the design row of form metadata (t_meta_formdesign).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.metadata.DesignMeta;

@DataEntityTypeAttribute(tableName = "t_meta_formdesign")
public class DesignFormMeta extends DesignMeta {
}
