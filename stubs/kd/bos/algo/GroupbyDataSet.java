// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: rows grouped by fields, with aggregates.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class GroupbyDataSet {

    private final Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
    private final String[] fields;
    /** alias -> aggregate of a group's rows */
    private final Map<String, Function<List<Row>, Object>> aggregates = new LinkedHashMap<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.fields = fields;
        source.forEachRemaining(r -> groups.computeIfAbsent(Arrays.stream(fields).map(r::get).collect(Collectors.toList()),
                k -> new ArrayList<>()).add(r));
        source.close();
    }

    /** The average of a numeric field, under the field's name. */
    public GroupbyDataSet avg(String field) {
        aggregates.put(field, list -> list.stream().mapToDouble(r -> r.getDouble(field)).average().orElse(0d));
        return this;
    }

    public GroupbyDataSet avg(String field, String alias) {
        aggregates.put(alias, list -> {
            List<BigDecimal> values = numbers(list, field);
            return values.isEmpty() ? null : values.stream().reduce(BigDecimal.ZERO, BigDecimal::add)
                    .divide(BigDecimal.valueOf(values.size()), 10, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
        });
        return this;
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.put(alias, list -> numbers(list, field).stream().reduce(BigDecimal.ZERO, BigDecimal::add));
        return this;
    }

    public GroupbyDataSet max(String field, String alias) {
        aggregates.put(alias, list -> numbers(list, field).stream().max(BigDecimal::compareTo).orElse(null));
        return this;
    }

    public GroupbyDataSet min(String field, String alias) {
        aggregates.put(alias, list -> numbers(list, field).stream().min(BigDecimal::compareTo).orElse(null));
        return this;
    }

    /** How many rows in the group. */
    public GroupbyDataSet count(String alias) {
        aggregates.put(alias, List::size);
        return this;
    }

    private static List<BigDecimal> numbers(List<Row> list, String field) {
        return list.stream().map(r -> r.getBigDecimal(field)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public DataSet finish() {
        List<Map<String, Object>> rows = new ArrayList<>();
        groups.forEach((key, list) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                row.put(fields[i], key.get(i));
            }
            aggregates.forEach((alias, agg) -> row.put(alias, agg.apply(list)));
            rows.add(row);
        });
        return new ListDataSet(rows);
    }
}
