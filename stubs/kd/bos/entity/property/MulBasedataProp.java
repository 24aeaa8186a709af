// Stand-in for the platform's kd.bos.entity.property.MulBasedataProp: several references to another entity, as rows of
// an item type whose fbasedataid field holds each referenced id.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.IComplexProperty;

public class MulBasedataProp extends EntryProp implements IComplexProperty {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's id type. */
    @Override
    public int getDbType() {
        return Types.BIGINT;
    }

    public boolean isMustInput() {
        return false;
    }
}
