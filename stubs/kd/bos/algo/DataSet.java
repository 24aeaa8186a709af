// Stand-in for the platform's kd.bos.algo.DataSet: rows read once, in order; closed after use.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();

    default boolean isEmpty() {
        return !hasNext();
    }

    /** How many rows (of distinct values of the field, when distinct). */
    default int count(String field, boolean distinct) {
        java.util.List<Object> values = new java.util.ArrayList<>();
        forEachRemaining(r -> values.add(r.get(field)));
        return distinct ? (int) values.stream().distinct().count() : values.size();
    }

    /** The rows not read yet, as another data set. */
    default DataSet copy() {
        throw new UnsupportedOperationException("copy of a streamed data set");
    }

    /** The columns. */
    default RowMeta getRowMeta() {
        throw new UnsupportedOperationException("columns of a streamed data set");
    }

    /** Grouped by the fields; null groups all rows as one. */
    default GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    /** The rows with the selected columns (see DataSetSelect for the expressions understood). */
    default DataSet select(String selectFields) {
        return DataSetSelect.select(this, selectFields);
    }

    /** The rows sorted by the fields (nulls first). */
    default DataSet orderBy(String[] fields) {
        return DataSetSelect.orderBy(this, fields);
    }
}
