// Stand-in for the platform's DataSet implementation: rows read into memory.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListDataSet implements DataSet {

    private final Iterator<Map<String, Object>> rows;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        Map<String, Object> row = rows.next();
        return row::get;
    }

    /** The rows not read yet. */
    List<Map<String, Object>> remaining() {
        List<Map<String, Object>> list = new java.util.ArrayList<>();
        rows.forEachRemaining(list::add);
        return list;
    }

    @Override
    public void close() {
        // nothing held
    }
}
