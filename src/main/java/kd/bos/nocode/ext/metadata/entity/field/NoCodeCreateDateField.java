/*
 * Creation time field stored in a DATE column and exposed as a create-date property.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.sql.Types;

import kd.bos.entity.property.CreateDateProp;

/**
 * 创建时间字段
 */
public class NoCodeCreateDateField extends AbstractNoCodeField<CreateDateProp> {

    public NoCodeCreateDateField() {
        setFieldDBType(Types.DATE);
    }

    @Override
    public CreateDateProp createDynamicProperty() {
        return new CreateDateProp();
    }
}
