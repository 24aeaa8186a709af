package kd.bos.nocode.ext.metadata.entity.field;

import java.sql.Types;

import kd.bos.nocode.ext.property.NoCodeDateTimeProp;

/**
 * 无代码日期字段
 */
public class NoCodeDateField extends AbstractNoCodeField<NoCodeDateTimeProp> {

    public NoCodeDateField() {
        setFieldDBType(Types.DATE);
    }

    @Override
    public NoCodeDateTimeProp createDynamicProperty() {
        return new NoCodeDateTimeProp();
    }
}
