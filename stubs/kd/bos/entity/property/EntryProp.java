// Stand-in for the platform's kd.bos.entity.property.EntryProp: an entry (rows of an EntryType) of a main entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    private EntryType itemType;

    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }

    public void setItemType(EntryType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object getDefaultValue() {
        return new DynamicObjectCollection(itemType, null);
    }
}
