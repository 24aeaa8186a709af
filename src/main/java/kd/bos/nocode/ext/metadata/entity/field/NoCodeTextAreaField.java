/*
 * Multi-line text field whose maximum length is its column length.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.nocode.ext.property.NoCodeTextAreaProp;

/**
 * 多行文本字段
 */
public class NoCodeTextAreaField extends AbstractNoCodeField<NoCodeTextAreaProp> {

    public NoCodeTextAreaField() {
        // Default of 2000 characters.
        setFieldLen(2000);
    }

    /** 最大字数：也是列的长度 */
    public int getMaxLength() {
        return getFieldLen();
    }

    public void setMaxLength(int maxLength) {
        // Changing the maximum length also changes the column length.
        setFieldLen(maxLength);
    }

    @Override
    public NoCodeTextAreaProp createDynamicProperty() {
        return new NoCodeTextAreaProp();
    }
}
