/*
 * Number field stored in a DECIMAL column; createDynamicProperty returns a new decimal property
 * each call.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.sql.Types;

import kd.bos.nocode.ext.property.NoCodeDecimalProp;

/**
 * 无代码数字字段
 */
public class NoCodeDecimalField extends AbstractNoCodeField<NoCodeDecimalProp> {

    public NoCodeDecimalField() {
        setFieldDBType(Types.DECIMAL);
    }

    @Override
    public NoCodeDecimalProp createDynamicProperty() {
        return new NoCodeDecimalProp();
    }
}
