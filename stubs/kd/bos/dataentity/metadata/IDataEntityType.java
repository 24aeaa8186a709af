// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityType: an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    /** The entity's table. */
    String getAlias();

    void setAlias(String alias);

    default String getDBRouteKey() {
        return "sys";
    }

    Object clone() throws CloneNotSupportedException;
}
