// Stand-in for the platform's kd.bos.entity.property.RefBillProp: a reference to a bill of another form, kept as the bill's id.
package kd.bos.entity.property;

import com.alibaba.fastjson.annotation.JSONField;

public class RefBillProp extends BasedataProp {

    /** The property of the referenced bill's id, in the same column. */
    @JSONField(serialize = false)
    public LongProp getRefIdProp() {
        LongProp refIdProp = new LongProp();
        refIdProp.setName(getName());
        refIdProp.setAlias(getAlias());
        refIdProp.setParent(getParent());
        return refIdProp;
    }
}
