/*
 * Finds a business button in a form's design metadata by key or id.
 */
package kd.bos.nocode.util;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;

/**
 * 业务按钮工具
 */
public class BizButtonUtil {

    /**
     * 从表单设计元数据中取标识为 key 的业务按钮，没有则返回 null
     */
    public static NoCodeBizButtonAp getBizButtonDesignMeta(String formId, String key) {
        // A null from readMeta gives null rather than an exception. Only NoCodeBizButtonAp items
        // are checked, and the first one whose key equals the argument ignoring case, or whose id
        // equals it exactly, is returned; a null key matches nothing.
        FormMetadata meta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        if (meta == null) {
            return null;
        }
        return meta.getItems().stream().filter(i -> i instanceof NoCodeBizButtonAp)
                .map(i -> (NoCodeBizButtonAp) i)
                .filter(b -> key != null && (key.equalsIgnoreCase(b.getKey()) || key.equals(b.getId())))
                .findFirst().orElse(null);
    }
}
