// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityType: an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    /** The entity's table. */
    String getAlias();

    /** The type's properties, in order. */
    default kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        return new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
    }

    void setAlias(String alias);

    default String getDBRouteKey() {
        return "sys";
    }

    Object clone() throws CloneNotSupportedException;
}
