// Stand-in for the platform's kd.bos.entity.property.BillStatusProp: a bill's status (A saved, B submitted, C audited).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.validate.BillStatus;

public class BillStatusProp extends ComboProp {

    public BillStatusProp() {
        for (BillStatus status : BillStatus.values()) {
            getComboItems().add(new ValueMapItem(status.name(), new LocaleString(status.getValue())));
        }
        setDefValue(BillStatus.A.name());
    }
}
