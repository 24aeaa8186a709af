// Stand-in for the platform's kd.bos.metadata.form.RuntimeFormMeta: a built piece of a form's runtime metadata (config, rules…).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.metadata.RuntimeMeta;

@DataEntityTypeAttribute(tableName = "t_meta_formruntime")
public class RuntimeFormMeta extends RuntimeMeta {
}
