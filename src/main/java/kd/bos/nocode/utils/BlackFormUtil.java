/*
 * Decides whether a form is barred from related-table changes: it is barred unless its stored form
 * metadata is a no-code model.
 */
package kd.bos.nocode.utils;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

/**
 * 不能由关联表格改动的表单：不是无代码表单的（平台表单等）
 */
public class BlackFormUtil {

    private BlackFormUtil() {
    }

    public static boolean isBlackBill(String formId, String appId) {
        Object meta = formId == null ? null : MetadataDao.readMeta(formId, MetaCategory.Form);
        // A null formId, missing metadata or non-form metadata all return true; only model type
        // "NoCodeModel" returns false.
        return !(meta instanceof FormMetadata) || !"NoCodeModel".equals(((FormMetadata) meta).getModelType());
    }
}
