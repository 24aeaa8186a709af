// Stand-in for the platform's kd.bos.formula.FormulaEngine: the variables (field paths) an expression uses; parses and runs formulas.
package kd.bos.formula;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {

    // a name followed by "(" is a function, not a variable
    private static final Pattern NAME = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|([A-Za-z_][A-Za-z0-9_.]*+)(?!\\s*\\()");
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "null", "true", "false", "is", "in", "like");

    private FormulaEngine() {
    }

    public static String[] extractVariables(String expression) {
        Set<String> names = new LinkedHashSet<>();
        Matcher m = NAME.matcher(expression);
        while (m.find()) {
            if (m.group(1) != null && !KEYWORDS.contains(m.group(1).toLowerCase())) {
                names.add(m.group(1));
            }
        }
        return names.toArray(new String[0]);
    }

    /** Parses a formula; a formula that can't be parsed throws FormulaException("parse error …"). */
    public static Expr parseFormula(String expression) {
        return new Expr(expression);
    }

    /** Runs a parsed formula with the variables' values and the user-defined functions. */
    public static Object execExcelFormula(Expr expr, Map<String, Object> vars, BOSUDFunction[] functions) {
        Map<String, Function<Object[], Object>> funcs = new HashMap<>(BUILTINS);
        for (BOSUDFunction func : functions) {
            funcs.put(func.getName().toLowerCase(Locale.ROOT), func::call);
        }
        return expr.getRoot().eval(vars, funcs);
    }

    // built-in date functions: DATE('yyyy-MM-dd[ HH:mm:ss]') or DATE(y, m, d), YEAR / MONTH / DAY, DAYS(end, start), TODAY()
    private static final Map<String, Function<Object[], Object>> BUILTINS = Map.of(
            "date", a -> a.length == 3 ? LocalDate.of(num(a[0]), num(a[1]), num(a[2])) : date(a[0]),
            "year", a -> BigDecimal.valueOf(date(a[0]).getYear()),
            "month", a -> BigDecimal.valueOf(date(a[0]).getMonthValue()),
            "day", a -> BigDecimal.valueOf(date(a[0]).getDayOfMonth()),
            "days", a -> BigDecimal.valueOf(ChronoUnit.DAYS.between(date(a[1]), date(a[0]))),
            "today", a -> LocalDate.now());

    private static int num(Object value) {
        return new BigDecimal(String.valueOf(value)).intValue();
    }

    private static LocalDate date(Object value) {
        if (value instanceof LocalDate) {
            return (LocalDate) value;
        }
        if (value instanceof Date) {
            return new java.sql.Date(((Date) value).getTime()).toLocalDate();
        }
        String text = String.valueOf(value).trim();
        try {
            return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
        } catch (RuntimeException e) {
            throw new FormulaException("not a date: " + text);
        }
    }
}
