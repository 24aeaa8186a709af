// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityProperty: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The property's column in the entity's table. */
    String getAlias();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** The type the property belongs to. */
    default IDataEntityType getParent() {
        return null;
    }
}
