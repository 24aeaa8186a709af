// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty: the rows of text by language
// (the type of the entity's _l table).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {

    private DynamicObjectType itemType;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
