// Stand-in for the platform's kd.bos.metadata.entity.commonfield.IDBField: a field kept in a column (name, JDBC type, size).
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.database.DbMetadataTable;

public interface IDBField {

    String getFieldName();

    int getFieldDBType();

    int getFieldLen();

    int getPrecision();

    int getScale();

    String getDBDefValue();

    /** The column's KSQL declaration of a text field, e.g. "fname NVARCHAR(100) NULL". */
    static String genFieldDesc(IDBField field) {
        return String.format("%s NVARCHAR(%s) NULL", field.getFieldName(), field.getFieldLen());
    }

    static boolean existsFieldInTableSchema(DbMetadataTable tableSchema, String fieldName) {
        return tableSchema != null && fieldName != null && tableSchema.getColumns().get(fieldName) != null;
    }
}
