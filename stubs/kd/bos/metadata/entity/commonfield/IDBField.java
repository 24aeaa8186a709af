// Stand-in for the platform's kd.bos.metadata.entity.commonfield.IDBField: a field kept in a column (name, JDBC type, size).
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;

import kd.bos.dataentity.metadata.database.DbMetadataTable;

public interface IDBField {

    String getFieldName();

    int getFieldDBType();

    int getFieldLen();

    int getPrecision();

    int getScale();

    String getDBDefValue();

    /** The column's KSQL declaration, e.g. "fname NVARCHAR(100) NULL". */
    static String genFieldDesc(IDBField field) {
        switch (field.getFieldDBType()) {
            case Types.NCLOB: return field.getFieldName() + " NCLOB NULL";
            case Types.BIGINT: return field.getFieldName() + " BIGINT DEFAULT(0) NOT NULL";
            case Types.INTEGER: return field.getFieldName() + " INT DEFAULT(0)";
            case Types.DECIMAL: return String.format("%s DECIMAL(%s,%s) DEFAULT(0)", field.getFieldName(), field.getPrecision(), field.getScale());
            case Types.DATE: return field.getFieldName() + " DATETIME";
            default: return String.format("%s NVARCHAR(%s) NULL", field.getFieldName(), field.getFieldLen());
        }
    }

    static boolean existsFieldInTableSchema(DbMetadataTable tableSchema, String fieldName) {
        return tableSchema != null && fieldName != null && tableSchema.getColumns().get(fieldName) != null;
    }
}
