/*
 * Converts loosely typed request values into String, Long, Integer, Boolean or Date. The numeric,
 * boolean and date methods first reduce strings through text(), so null and whitespace-only input
 * become null, and they throw when a non-blank value cannot be converted.
 */
package kd.bos.nocode.restapi.common.util;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * 入参值的类型转换：s 字符串、l 长整数、i 整数、x 布尔、t 日期。null 与空白字符串转换为 null。
 */
public final class DataUtil {

    /**
     * Each pattern is tried in turn, and a pattern counts only when it consumes the whole text, so
     * a date-and-time string is never accepted by the shorter date-only pattern with the time part
     * ignored.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd",
    };

    private DataUtil() {
    }

    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    public static Long l(Object value) {
        // Number input is narrowed with longValue, which truncates, so 12.7 gives 12; text goes
        // through BigDecimal.longValueExact instead, so "12.0" gives 12 while "12.5" throws
        // ArithmeticException and non-numeric text throws NumberFormatException.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = text(value);
        return text == null ? null : new BigDecimal(text).longValueExact();
    }

    public static Integer i(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = text(value);
        // intValueExact also throws when the value is outside the int range, for example
        // "3000000000".
        return text == null ? null : new BigDecimal(text).intValueExact();
    }

    public static Boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any number is reduced by intValue first, so 0.5 becomes 0 and gives false.
            return ((Number) value).intValue() != 0;
        }
        String text = text(value);
        if (text == null) {
            return null;
        }
        // Only "true"/"false" in any letter case and "1"/"0" are accepted; other text such as
        // "yes" reaches the exception below.
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean: " + text);
    }

    public static Date t(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String text = text(value);
        if (text == null) {
            return null;
        }
        // All-digit text longer than 8 characters is read as epoch milliseconds, for example
        // "1700000000000"; an all-digit string of 8 or fewer characters goes to the patterns
        // instead and, having no separators, matches none of them.
        if (text.chars().allMatch(Character::isDigit) && text.length() > 8) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : DATE_PATTERNS) {
            // SimpleDateFormat is not thread-safe, so a new instance is built for each attempt
            // instead of being shared in a static field.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them
            // into the next year.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    /**
     * Trims the string form and maps blank text to null, which is what lets all converters treat "
     * " like a missing value.
     */
    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : text;
    }
}
