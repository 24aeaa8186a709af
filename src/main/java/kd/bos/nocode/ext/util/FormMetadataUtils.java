package kd.bos.nocode.ext.util;

import kd.bos.entity.EntityMetadataCache;

/**
 * 表单元数据工具
 */
public final class FormMetadataUtils {

    private FormMetadataUtils() {
    }

    /**
     * 表单（实体）是否存在
     */
    public static boolean existByFormNumber(String formNumber) {
        if (formNumber == null || formNumber.isEmpty()) {
            return false;
        }
        try {
            return EntityMetadataCache.getDataEntityType(formNumber) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
