/*
 * Classifies workflow-condition fieldType strings by case-insensitive comparison; a null fieldType
 * matches nothing, because equalsIgnoreCase returns false for null.
 */
package kd.bos.nocode.ext.util;

/**
 * 流程条件中字段类型（fieldType）的判断。
 */
public class WfFieldTypeUtils {

    private WfFieldTypeUtils() {
    }

    /** 引用单据类：引用单据、人员、组织 */
    public static boolean isRefBill(String fieldType) {
        return "refbill".equalsIgnoreCase(fieldType) || "user".equalsIgnoreCase(fieldType)
                || "org".equalsIgnoreCase(fieldType);
    }

    /** 主键（多选引用单据的主键值） */
    public static boolean isPk(String fieldType) {
        return "pk".equalsIgnoreCase(fieldType);
    }
}
