/*
 * Common base for no-code fields. It carries the two values the field-type change interface reads:
 * a flag telling whether the field's type was switched, and a modify flag. Both are plain state
 * with setters.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IDBField;

/**
 * 无代码字段的公共部分：可切换字段类型
 */
public abstract class AbstractNoCodeField<T> extends Field<T> implements IDBField, IFieldTypeChangeSupport {

    /**
     * False until set.
     */
    private boolean fieldTypeChanged;

    private String modifyFlag;

    @Override
    public boolean isFieldTypeChanged() {
        return fieldTypeChanged;
    }

    public void setFieldTypeChanged(boolean fieldTypeChanged) {
        this.fieldTypeChanged = fieldTypeChanged;
    }

    @Override
    public String getModifyFlag() {
        return modifyFlag;
    }

    public void setModifyFlag(String modifyFlag) {
        this.modifyFlag = modifyFlag;
    }
}
