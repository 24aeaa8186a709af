// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: rows grouped by fields, with aggregates.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
    private final String[] fields;
    private final Map<String, String> avgs = new LinkedHashMap<>();
    private String countAlias;

    GroupbyDataSet(DataSet source, String[] fields) {
        this.fields = fields;
        source.forEachRemaining(r -> groups.computeIfAbsent(Arrays.stream(fields).map(r::get).collect(java.util.stream.Collectors.toList()),
                k -> new ArrayList<>()).add(r));
        source.close();
    }

    /** The average of a numeric field, under the field's name. */
    public GroupbyDataSet avg(String field) {
        avgs.put(field, field);
        return this;
    }

    /** The number of rows of each group, under the alias. */
    public GroupbyDataSet count(String alias) {
        countAlias = alias;
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> rows = new ArrayList<>();
        groups.forEach((key, list) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                row.put(fields[i], key.get(i));
            }
            avgs.forEach((field, alias) -> row.put(alias, list.stream().mapToDouble(r -> r.getDouble(field)).average().orElse(0d)));
            if (countAlias != null) {
                row.put(countAlias, (long) list.size());
            }
            rows.add(row);
        });
        return new ListDataSet(rows);
    }
}
