// Stand-in for the platform's kd.bos.entity.property.FieldProp: a field kept in a column of its entity's table.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public abstract class FieldProp extends DynamicProperty implements IFieldHandle {

    private Object defValue;
    private boolean mustInput;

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

    /** The value a new bill takes (null: the type's own default). */
    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** Whether saving requires a value. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Import and export handle every field. */
    @Override
    public boolean isImportable() {
        return true;
    }

    @Override
    public boolean isExportable() {
        return true;
    }
}
