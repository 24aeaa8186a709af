/*
 * Rewrites workflow variable text. It adds a .id suffix to field names or ${...} expressions,
 * wraps unquoted values in single quotes, and finds where a .id suffix starts.
 */
package kd.bos.nocode.utils;

/**
 * 流程变量表达式的处理：${model.字段} 形式的变量与 .id 后缀。
 */
public class WfUtils {

    private static final String ID_SUFFIX = ".id";

    private WfUtils() {
    }

    /** 字段名或 ${model.字段} 变量追加 .id（已有时不变） */
    public static String appendId(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        // Example: ${model.f} becomes ${model.f.id}, and ${model.f.id} is returned unchanged.
        if (s.endsWith("}")) {
            String inner = s.substring(0, s.length() - 1);
            return inner.endsWith(ID_SUFFIX) ? s : inner + ID_SUFFIX + "}";
        }
        // Quoted literals and names that already end in .id are returned as they are.
        if (s.startsWith("'") || s.startsWith("\"") || s.endsWith(ID_SUFFIX)) {
            return s;
        }
        return s + ID_SUFFIX;
    }

    /** 未加引号时加上单引号 */
    public static String wrapQuoteIfNotExist(String s) {
        if (s == null) {
            return "''";
        }
        // A value counts as quoted only when the same quote character opens and closes it. A lone
        // ' has length 1, so it is wrapped to '''.
        if (s.length() >= 2 && (s.startsWith("'") && s.endsWith("'") || s.startsWith("\"") && s.endsWith("\""))) {
            return s;
        }
        return "'" + s + "'";
    }

    /** 字段标识中 .id 后缀的位置，没有时为 -1 */
    public static int getIdSuffixIndex(String fieldId) {
        // Example: "org.id" gives 3 and "org" gives -1. fieldId must not be null.
        return fieldId.endsWith(ID_SUFFIX) ? fieldId.length() - ID_SUFFIX.length() : -1;
    }
}
