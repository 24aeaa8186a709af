// Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    /** The value of the column at the index (see DataSet.getRowMeta). */
    default Object get(int index) {
        throw new UnsupportedOperationException("columns by index need a row with its meta");
    }

    default Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    default double getDouble(String field) {
        Object v = get(field);
        return v == null ? 0d : ((Number) v).doubleValue();
    }

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default java.math.BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof java.math.BigDecimal ? (java.math.BigDecimal) v : new java.math.BigDecimal(v.toString());
    }

    default Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }
}
