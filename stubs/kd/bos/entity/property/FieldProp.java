// Stand-in for the platform's kd.bos.entity.property.FieldProp: a field kept in a column of its entity's table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public abstract class FieldProp extends DynamicProperty {

    /** The PostgreSQL column type. */
    public abstract String getDbType();
}
