/*
 * Modification time field stored in a DATE column and exposed as a modify-date property.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.sql.Types;

import kd.bos.entity.property.ModifyDateProp;

/**
 * 修改时间字段
 */
public class NoCodeModifyDateField extends AbstractNoCodeField<ModifyDateProp> {

    public NoCodeModifyDateField() {
        setFieldDBType(Types.DATE);
    }

    @Override
    public ModifyDateProp createDynamicProperty() {
        return new ModifyDateProp();
    }
}
