// Stand-in for the platform's kd.bos.entity.property.FieldProp: a field kept in a column of its entity's table.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public abstract class FieldProp extends DynamicProperty {

    /** The PostgreSQL column type. */
    public abstract String getColumnType();

    /** The column's java.sql.Types code. */
    @Override
    public int getDbType() {
        switch (getColumnType()) {
            case "bigint": return Types.BIGINT;
            case "integer": return Types.INTEGER;
            case "numeric": return Types.DECIMAL;
            case "timestamp": return Types.TIMESTAMP;
            case "boolean": return Types.BOOLEAN;
            default: return Types.VARCHAR;
        }
    }
}
