// Stand-in for the platform's kd.bos.db.FieldInfo: a column of a table as the database reports it.
package kd.bos.db;

public class FieldInfo {

    private final String fieldName;
    private final int jdbcDataType;
    private final long dataLength;
    private final int dataScale;

    public FieldInfo(String fieldName, int jdbcDataType, long dataLength, int dataScale) {
        this.fieldName = fieldName;
        this.jdbcDataType = jdbcDataType;
        this.dataLength = dataLength;
        this.dataScale = dataScale;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getJDBCDataType() {
        return jdbcDataType;
    }

    public long getDataLength() {
        return dataLength;
    }

    public int getDataScale() {
        return dataScale;
    }
}
