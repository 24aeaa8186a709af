// Stand-in for the platform's kd.bos.orm.query.QFilter: a condition on an entity's properties, turned into SQL by the ORM stand-in.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Function;

public class QFilter {

    public static final String equals = QCP.equals;

    private static final String EXISTS = "exists";
    private static final String EMPTY = "empty or not exists";

    private final String property;
    private final String cp;
    private final Object value;
    /** Conditions joined on, in order: "and" or "or", then the filter. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** A like condition: the value wrapped in % marks as the hint says. */
    public QFilter(String property, String cp, Object value, LikeHint hint) {
        this(property, cp, hint.wrap(String.valueOf(value)));
    }

    /** The same; the platform's last argument (whether the value is escaped) changes nothing here. */
    public QFilter(String property, String cp, Object value, boolean escaped) {
        this(property, cp, value);
    }

    /** Text not containing the value. */
    public static QFilter notLike(String property, String value) {
        return new QFilter(property, QCP.not_like, "%" + value + "%");
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** The property holds a value: not null, not empty text, not a reference to no row (id 0). */
    public static QFilter exists(String property) {
        return new QFilter(property, EXISTS, null);
    }

    /** The property holds no value: null, empty text or a reference to no row (id 0). */
    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(property, EMPTY, null);
    }

    /** Text containing the value. */
    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, "%" + value + "%");
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The condition as SQL with ? marks, grouped left to right: a.and(b).or(c) is ((a and b) or c).
     * column maps a property to its SQL expression; convert turns a value into the property's type; params collects the values.
     */
    /** How the ORM marks the column of an entry rows' field: ENTRY_ROWS + " from <rows of the bill>|<column>". */
    public static final String ENTRY_ROWS = "entryrows:";

    public String toSql(Function<String, String> column, BiFunction<String, Object, Object> convert, List<Object> params) {
        String col = column.apply(property);
        String sql;
        if (col.startsWith(ENTRY_ROWS)) {
            // a field of entry rows: some row matches (is null: no row has a value)
            String rows = col.substring(ENTRY_ROWS.length(), col.lastIndexOf('|'));
            String c = col.substring(col.lastIndexOf('|') + 1);
            sql = QCP.is_null.equals(cp) ? "not exists (select 1" + rows + " and " + c + " is not null)"
                    : "exists (select 1" + rows + " and " + conditionSql(c, convert, params) + ")";
        } else {
            sql = conditionSql(col, convert, params);
        }
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(column, convert, params) + ")";
        }
        return sql;
    }

    private String conditionSql(String col, BiFunction<String, Object, Object> convert, List<Object> params) {
        switch (cp) {
            case QCP.is_null:
                return col + " is null";
            case QCP.is_notnull:
                return col + " is not null";
            case EMPTY:
                return "(" + col + " is null or cast(" + col + " as text) = '' or (pg_typeof(" + col + ") = 'bigint'::regtype and cast(" + col + " as text) = '0'))";
            case EXISTS:
                return "not (" + col + " is null or cast(" + col + " as text) = '' or (pg_typeof(" + col + ") = 'bigint'::regtype and cast(" + col + " as text) = '0'))";
            case QCP.in:
            case QCP.not_in:
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                if (values.isEmpty()) {
                    return QCP.in.equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder marks = new StringBuilder();
                for (Object v : values) {
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                    params.add(convert.apply(property, v));
                }
                return col + " " + cp + " (" + marks + ")";
            case QCP.like:
            case QCP.not_like:
                params.add(String.valueOf(value));
                return col + " " + cp + " ?";
            case QCP.equals:
            case QCP.not_equals:
            case QCP.not_equals2:
            case QCP.large_than:
            case QCP.large_equals:
            case QCP.less_than:
            case QCP.less_equals:
                if (value == null) {
                    return col + (QCP.equals.equals(cp) ? " is null" : " is not null");
                }
                params.add(convert.apply(property, value));
                return col + " " + cp + " ?";
            default:
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
