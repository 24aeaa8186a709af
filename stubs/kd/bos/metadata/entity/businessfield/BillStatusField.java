// Stand-in for the platform's kd.bos.metadata.entity.businessfield.BillStatusField: the bill status field of a form design.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BillStatusProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BillStatusField extends Field<BillStatusProp> {

    public BillStatusField() {
        setFieldLen(1);
    }

    @Override
    public BillStatusProp createDynamicProperty() {
        return new BillStatusProp();
    }
}
