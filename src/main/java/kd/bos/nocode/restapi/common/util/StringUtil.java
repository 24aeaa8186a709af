/*
 * Null-safe string checks, backslash escaping for LIKE wildcards, and removal of script blocks,
 * HTML tags and, for content values, quote, bracket and semicolon characters.
 */
package kd.bos.nocode.restapi.common.util;

import java.util.regex.Pattern;

/**
 * 字符串工具。
 */
public final class StringUtil {

    /**
     * Lazy matching with DOTALL removes each script element up to its own closing tag even across
     * line breaks, and CASE_INSENSITIVE also catches <SCRIPT>.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>.*?</script\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    private static final Pattern UNSAFE_CONTENT_CHARS = Pattern.compile("[<>\"'`;()]");

    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 值是否为空字符串（非字符串的值不算）
     */
    public static boolean isEmptyString(Object value) {
        return value instanceof CharSequence && ((CharSequence) value).length() == 0;
    }

    /**
     * 转义 like 条件中的通配符（%、_）及转义符本身，转义符为反斜杠
     */
    public static String escapeWildcard(String value) {
        if (value == null) {
            return null;
        }
        // The extra 8 characters give room for a few escapes before the builder has to grow; for
        // example "a%b_c" becomes "a\%b\_c".
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The backslash itself is escaped too, so input that already contains a backslash
            // cannot escape the wildcard that follows it.
            if (c == '\\' || c == '%' || c == '_') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 清理用户输入的名称等参数：去掉脚本块和 HTML 标签
     */
    public static String cleanXSSParam(String value) {
        if (value == null) {
            return null;
        }
        // Script blocks are removed before plain tags: "<script>x</script>ok" becomes "ok",
        // whereas stripping tags alone would leave "xok".
        String cleaned = SCRIPT.matcher(value).replaceAll("");
        return TAG.matcher(cleaned).replaceAll("");
    }

    /**
     * 清理要写入文档内容（如 svg 属性、样式）的参数：在 {@link #cleanXSSParam} 之外再去掉引号、括号、分号等字符
     */
    public static String cleanXSSContent(String value) {
        String cleaned = cleanXSSParam(value);
        if (cleaned == null) {
            return null;
        }
        // For example "fill:url(a);" becomes "fill:urla".
        return UNSAFE_CONTENT_CHARS.matcher(cleaned).replaceAll("");
    }
}
