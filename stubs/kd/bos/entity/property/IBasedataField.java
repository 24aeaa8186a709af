// Stand-in for the platform's kd.bos.entity.property.IBasedataField: a field referring to base data.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IBasedataField {
    IDataEntityType getComplexType();
}
