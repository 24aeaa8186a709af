/*
 * Modifier field stored as a BIGINT user key; each call to createDynamicProperty builds a new
 * property that points at bos_user and shows its name.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.sql.Types;

import kd.bos.nocode.ext.property.NoCodeModifierProp;

/**
 * 修改人字段
 */
public class NoCodeModifierField extends AbstractNoCodeField<NoCodeModifierProp> {

    public NoCodeModifierField() {
        setFieldDBType(Types.BIGINT);
    }

    @Override
    public NoCodeModifierProp createDynamicProperty() {
        NoCodeModifierProp prop = new NoCodeModifierProp();
        prop.setBaseEntityId("bos_user");
        prop.setMainDisplayProperty("name");
        return prop;
    }
}
