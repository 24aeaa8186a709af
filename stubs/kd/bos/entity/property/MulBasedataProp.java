// Stand-in for the platform's kd.bos.entity.property.MulBasedataProp: several references to rows of a basedata.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public String getDbType() {
        return "text";
    }
}
