// Stand-in for the platform's DataSet implementation: rows read into memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListDataSet implements DataSet {

    private final List<Map<String, Object>> rows;
    private final List<String> columns;
    private int cursor;

    public ListDataSet(List<Map<String, Object>> rows) {
        this(rows, rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(rows.get(0).keySet()));
    }

    /** Rows with their columns in order (known even when there are no rows). */
    public ListDataSet(List<Map<String, Object>> rows, List<String> columns) {
        this.rows = rows;
        this.columns = columns;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        Map<String, Object> row = rows.get(cursor++);
        return new Row() {
            @Override
            public Object get(String field) {
                return row.get(field);
            }

            @Override
            public Object get(int index) {
                return row.get(columns.get(index));
            }
        };
    }

    /** The rows not read yet. */
    List<Map<String, Object>> remaining() {
        List<Map<String, Object>> list = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return list;
    }

    /** The rows not read yet, as another data set (this one is not read). */
    @Override
    public DataSet copy() {
        return new ListDataSet(new ArrayList<>(rows.subList(cursor, rows.size())), columns);
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(columns);
    }

    @Override
    public void close() {
        // nothing held
    }
}
