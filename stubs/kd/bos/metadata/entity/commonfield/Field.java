// Stand-in for the platform's kd.bos.metadata.entity.commonfield.Field: a field of entity metadata, kept in a column of its
// entity's table; T is the runtime property it makes.
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T> extends EntityItem<T> implements IDBField {

    private String fieldName;
    private int fieldDBType = Types.NVARCHAR;
    private int fieldLen = 50;
    private int precision = 23;
    private int scale = 10;
    private String dbDefValue;
    private boolean ext;
    private boolean inherit;
    private String defValue;
    private boolean mustInput;

    /** The runtime property of the field (name = key, alias = column). */
    public abstract T createDynamicProperty();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getFieldDBType() {
        return fieldDBType;
    }

    public void setFieldDBType(int fieldDBType) {
        this.fieldDBType = fieldDBType;
    }

    public int getFieldLen() {
        return fieldLen;
    }

    public void setFieldLen(int fieldLen) {
        this.fieldLen = fieldLen;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @JSONField(name = "dbDefValue")
    public String getDBDefValue() {
        return dbDefValue;
    }

    @JSONField(name = "dbDefValue")
    public void setDBDefValue(String dbDefValue) {
        this.dbDefValue = dbDefValue;
    }

    public boolean isExt() {
        return ext;
    }

    public void setExt(boolean ext) {
        this.ext = ext;
    }

    public boolean isInherit() {
        return inherit;
    }

    public void setInherit(boolean inherit) {
        this.inherit = inherit;
    }

    /** The value a new bill takes (a no-code field's: {"valueType":0|1|2,...}). */
    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    /** Whether saving requires a value. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The columns the field takes: by default its own one. */
    @JSONField(serialize = false)
    public List<IDBField> getDBFields() {
        return Collections.singletonList((IDBField) this);
    }

    /** The table the field's column is in. */
    public String getTableName(Entity<?, ?> entity) {
        return entity.getTableName();
    }
}
