// Stand-in for the platform's kd.bos.entity.property.BasedataProp: a reference to a row of another entity, kept as its id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IComplexProperty;

public class BasedataProp extends FieldProp implements IComplexProperty {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getColumnType() {
        return "bigint";
    }
}
