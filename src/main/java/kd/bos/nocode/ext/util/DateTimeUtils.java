/*
 * Parses date text in a fixed set of patterns and sorts text by granularity: date-time, date,
 * year-month or year. It also builds half-open QFilter ranges for a day, a month or a year.
 * loopParse and the is-checks share the private parse, which requires a strict match of the whole
 * text. getMaxLocalDateTime and the range builders work in the system default time zone.
 */
package kd.bos.nocode.ext.util;

import kd.bos.orm.query.QFilter;
import java.util.List;
import java.util.ArrayList;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期时间工具：按常用格式解析过滤、导入中的日期文本
 */
public class DateTimeUtils {

    /**
     * 依次尝试的格式，带时间的在前
     */
    private static final String[] LONG_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm"};
    private static final String[] SHORT_PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};
    private static final String YEAR_MONTH = "yyyy-MM";
    private static final String YEAR = "yyyy";

    private DateTimeUtils() {
    }

    /**
     * 依次按各格式解析，都不符时报错
     */
    public static Date loopParse(String value) throws ParseException {
        // Null becomes empty text, which matches no pattern and ends in the ParseException; the
        // message shows the original value.
        String text = value == null ? "" : value.trim();
        // The first match wins, with longer forms tried first. For example, "2024-05" fails every
        // date-time and date pattern, skips yyyyMMdd because of its length, and then parses as
        // yyyy-MM to 1 May 2024 at midnight.
        for (String[] patterns : new String[][]{LONG_PATTERNS, SHORT_PATTERNS, {YEAR_MONTH, YEAR}}) {
            for (String pattern : patterns) {
                Date date = parse(text, pattern);
                if (date != null) {
                    return date;
                }
            }
        }
        throw new ParseException("Unparseable date: " + value, 0);
    }

    /**
     * 是否是带时间的完整日期
     */
    public static boolean isLongDate(String value) {
        return matchesAny(value, LONG_PATTERNS);
    }

    /**
     * 值所表示时间段（年、年月或日）的最后时刻
     */
    public static LocalDateTime getMaxLocalDateTime(Date date, String value) {
        // The date must be non-null and should come from the same text. For example, value
        // "2024-02" with 1 Feb 2024 gives 2024-02-29T23:59:59.999999999, while a full date or
        // date-time keeps its own day.
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        if (matchesAny(value, new String[]{YEAR})) {
            day = day.withDayOfYear(day.lengthOfYear());
        } else if (matchesAny(value, new String[]{YEAR_MONTH})) {
            day = day.withDayOfMonth(day.lengthOfMonth());
        }
        return day.atTime(LocalTime.MAX);
    }

    private static boolean matchesAny(String value, String[] patterns) {
        for (String pattern : patterns) {
            if (value != null && parse(value.trim(), pattern) != null) {
                return true;
            }
        }
        return false;
    }

    private static Date parse(String text, String pattern) {
        // 纯数字的短格式须位数一致，如 yyyy 不能吞下 20240501
        if (pattern.length() <= 8 && text.length() != pattern.length()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range parts such as 2024-02-30 or month 13.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // Requiring the whole text to be consumed stops a date-time such as "2024-05-01 10:00"
        // from matching yyyy-MM-dd.
        return date != null && position.getIndex() == text.length() ? date : null;
    }

    /**
     * 按常用格式解析日期文本，不符时报错
     */
    public static Date parseDate(String value) {
        try {
            return loopParse(value);
        } catch (ParseException e) {
            // Turns the checked ParseException into an unchecked IllegalArgumentException with the
            // same message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * 当前时间
     */
    public static Date getNow() {
        return new Date();
    }

    /** 是否是不带时间的日期，如 2024-05-01 */
    public static boolean isShortDate(String value) {
        return matchesAny(value, SHORT_PATTERNS);
    }

    /** 是否是年月，如 2024-05 */
    public static boolean isYearMonth(String value) {
        return matchesAny(value, new String[]{YEAR_MONTH});
    }

    /** 是否是年份，如 2024 */
    public static boolean isYear(String value) {
        return matchesAny(value, new String[]{YEAR});
    }

    /** 字段落在该日内：[当日 0 点, 次日 0 点) */
    public static List<QFilter> getDateRangeQFilter(String fieldName, Date date) {
        // For example, 1 May 2024 15:30 gives >= 2024-05-01 00:00 and < 2024-05-02 00:00 in the
        // system zone.
        LocalDate day = toLocalDate(date);
        return range(fieldName, day, day.plusDays(1));
    }

    /** 字段落在该月内 */
    public static List<QFilter> getYearMonthRangeQFiler(String fieldName, Date date) {
        // Any day of May 2024 gives the range from 1 May up to, but not including, 1 June.
        LocalDate first = toLocalDate(date).withDayOfMonth(1);
        return range(fieldName, first, first.plusMonths(1));
    }

    /** 字段落在该年内 */
    public static List<QFilter> getYearRangeQFilter(String fieldName, Date date) {
        LocalDate first = toLocalDate(date).withDayOfYear(1);
        return range(fieldName, first, first.plusYears(1));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static List<QFilter> range(String fieldName, LocalDate from, LocalDate to) {
        // 一个条件（起止之“且”），以便调用方再以“或”组合
        List<QFilter> filters = new ArrayList<>(1);
        // The upper bound is exclusive, so back-to-back day, month or year ranges never overlap,
        // and the last instant of the period is still covered.
        filters.add(new QFilter(fieldName, ">=", Date.from(from.atStartOfDay(ZoneId.systemDefault()).toInstant()))
                .and(new QFilter(fieldName, "<", Date.from(to.atStartOfDay(ZoneId.systemDefault()).toInstant()))));
        return filters;
    }

    /**
     * 日期格式类型对应的格式：0 日期，1 日期时间，2 年月，3 年
     */
    public static String getFormatString(String formatType) {
        // Null and unknown types, including "0", fall through to yyyy-MM-dd.
        switch (formatType == null ? "" : formatType) {
            case "1":
                return LONG_PATTERNS[0];
            case "2":
                return YEAR_MONTH;
            case "3":
                return YEAR;
            default:
                return SHORT_PATTERNS[0];
        }
    }

    /** 日期时间文本（yyyy-MM-dd HH:mm:ss） */
    public static String formatDateTime(Date date) {
        // Uses a new formatter on each call, in the system default time zone.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
