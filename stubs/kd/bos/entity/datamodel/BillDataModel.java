// Stand-in for the platform's data model of a bill: the bill and its entry rows, values by property name and row.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;

public class BillDataModel implements IDataModel {

    private final DynamicObject bill;

    public BillDataModel(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty prop = bill.getDataEntityType().getProperty(name);
        for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
            if (prop == null && p instanceof EntryProp) {
                prop = ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name);
            }
        }
        return prop;
    }

    /** The row holding the property: the bill, or the entry row at rowIndex. */
    private DynamicObject row(IDataEntityProperty prop, int rowIndex) {
        IDataEntityType owner = prop.getParent();
        if (owner == null || owner == bill.getDataEntityType()) {
            return bill;
        }
        return bill.getDynamicObjectCollection(owner.getName()).get(rowIndex);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        IDataEntityProperty prop = getProperty(name);
        return prop == null ? null : row(prop, rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        row(getProperty(name), rowIndex).set(name, value);
    }
}
