/*
 * Single-line text field with a 255-character default; getMaxLength and setMaxLength read and
 * write the column length itself, so the two cannot differ.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.nocode.ext.property.NoCodeTextProp;

/**
 * 无代码文本字段
 */
public class NoCodeTextField extends AbstractNoCodeField<NoCodeTextProp> {

    public NoCodeTextField() {
        setFieldLen(255);
    }

    @Override
    public NoCodeTextProp createDynamicProperty() {
        return new NoCodeTextProp();
    }

    /** 最大字数：也是列的长度 */
    public int getMaxLength() {
        return getFieldLen();
    }

    public void setMaxLength(int maxLength) {
        setFieldLen(maxLength);
    }
}
