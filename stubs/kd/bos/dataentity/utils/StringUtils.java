// Stand-in for the platform's kd.bos.dataentity.utils.StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static String substringAfterLast(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfterLast(s, separator);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isBlank(Object o) {
        return o == null || isBlank(o.toString());
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNumeric(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String join(Object[] array) {
        StringBuilder sb = new StringBuilder();
        for (Object o : array) {
            sb.append(o == null ? "" : o);
        }
        return sb.toString();
    }

    public static int lastIndexOf(String s, String search) {
        return s == null || search == null ? -1 : s.lastIndexOf(search);
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    /** Replaces every occurrence of search in s (null s stays null). */
    public static String replace(String s, String search, String replacement) {
        return s == null || search == null || search.isEmpty() ? s : s.replace(search, replacement);
    }

    public static String[] split(String s, String separators) {
        return org.apache.commons.lang3.StringUtils.split(s, separators);
    }
}
