// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityProperty: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The property's column in the entity's table. */
    String getAlias();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** The entity type the property belongs to. */
    IDataEntityType getParent();

    /** Whether the property has no column (not saved). */
    default boolean isDbIgnore() {
        return false;
    }

    /** The Java type of the property's values. */
    Class<?> getPropertyType();

    /** The property's display name (none for a plain property). */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }
}
