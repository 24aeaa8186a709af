/*
 * Creator field stored as a BIGINT user key; each call to createDynamicProperty builds a new
 * property that points at bos_user and shows its name.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.sql.Types;

import kd.bos.nocode.ext.property.NoCodeCreatorProp;

/**
 * 创建人字段
 */
public class NoCodeCreatorField extends AbstractNoCodeField<NoCodeCreatorProp> {

    public NoCodeCreatorField() {
        setFieldDBType(Types.BIGINT);
    }

    @Override
    public NoCodeCreatorProp createDynamicProperty() {
        NoCodeCreatorProp prop = new NoCodeCreatorProp();
        prop.setBaseEntityId("bos_user");
        prop.setMainDisplayProperty("name");
        return prop;
    }
}
