/*
 * Bill number field backed by a text property with a 255-character column.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.entity.property.TextProp;

/**
 * 单据编号字段：保存时由编码规则生成
 */
public class NoCodeBillNoField extends AbstractNoCodeField<TextProp> {

    public NoCodeBillNoField() {
        setFieldLen(255);
    }

    @Override
    public TextProp createDynamicProperty() {
        return new TextProp();
    }
}
