// Stand-in for the platform's DataSet select/orderBy: evaluates the select expressions the code uses in memory
// (a field, "expr as alias", to_char(field, 'pattern'), CASE WHEN f = 'x' THEN NULL ... ELSE f END).
package kd.bos.algo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DataSetSelect {

    private static final Pattern AS = Pattern.compile("(?is)(.+?)\\s+as\\s+(\\w+)");
    private static final Pattern TO_CHAR = Pattern.compile("(?is)to_char\\(\\s*([\\w.]+)\\s*,\\s*'(.*)'\\s*\\)");
    private static final Pattern ISNULL = Pattern.compile("(?is)isnull\\(\\s*([\\w.]+)\\s*,\\s*(-?[\\d.]+)\\s*\\)");
    private static final Pattern CASE = Pattern.compile("(?is)case((?:\\s+when\\s+[\\w.]+\\s*=\\s*'[^']*'\\s+then\\s+null)+)\\s+else\\s+([\\w.]+)\\s+end");
    private static final Pattern WHEN = Pattern.compile("(?is)when\\s+[\\w.]+\\s*=\\s*'([^']*)'");

    private DataSetSelect() {
    }

    static DataSet select(DataSet source, String selectFields) {
        List<String[]> columns = new ArrayList<>();
        for (String item : split(selectFields)) {
            Matcher m = AS.matcher(item.trim());
            columns.add(m.matches() ? new String[]{m.group(1).trim(), m.group(2)} : new String[]{item.trim(), item.trim()});
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        source.forEachRemaining(r -> {
            Map<String, Object> row = new LinkedHashMap<>();
            columns.forEach(c -> row.put(c[1], eval(c[0], r)));
            rows.add(row);
        });
        source.close();
        return new ListDataSet(rows);
    }

    private static Object eval(String expr, Row r) {
        Matcher m = TO_CHAR.matcher(expr);
        if (m.matches()) {
            Object v = r.get(m.group(1));
            return v == null ? null : new SimpleDateFormat(m.group(2)).format(v);
        }
        m = ISNULL.matcher(expr);
        if (m.matches()) {
            Object v = r.get(m.group(1));
            return v == null ? new java.math.BigDecimal(m.group(2)) : v;
        }
        m = CASE.matcher(expr);
        if (m.matches()) {
            Object v = r.get(m.group(2));
            Matcher w = WHEN.matcher(m.group(1));
            while (w.find()) {
                if (w.group(1).equals(v)) {
                    return null;
                }
            }
            return v;
        }
        // Any other expression is read as a plain field name. The platform's select evaluates its
        // full expression syntax instead.
        return r.get(expr);
    }

    /** Splits at commas outside brackets and quotes. */
    private static List<String> split(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(sb.toString());
                sb.setLength(0);
                continue;
            }
            sb.append(c);
        }
        parts.add(sb.toString());
        return parts;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static DataSet orderBy(DataSet source, String[] fields) {
        List<Map<String, Object>> rows;
        if (source instanceof ListDataSet) {
            rows = ((ListDataSet) source).remaining();
        } else {
            rows = new ArrayList<>();
            source.forEachRemaining(r -> {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String f : fields) {
                    row.put(f, r.get(f));
                }
                rows.add(row);
            });
        }
        source.close();
        Comparator<Map<String, Object>> cmp = (a, b) -> 0;
        for (String f : fields) {
            cmp = cmp.thenComparing(row -> (Comparable) row.get(f), Comparator.nullsFirst(Comparator.naturalOrder()));
        }
        rows.sort(cmp);
        return new ListDataSet(rows);
    }
}
