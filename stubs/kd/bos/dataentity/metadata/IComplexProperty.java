// Stand-in for the platform's kd.bos.dataentity.metadata.IComplexProperty: a property holding another data entity.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    /** The type of the entity the property holds. */
    default IDataEntityType getComplexType() {
        return null;
    }
}
