package kd.bos.nocode.ext.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 关联单据字段：值为逗号分隔的关联单据主键
 */
public class NoCodeMulRefBillProp extends TextProp implements INoCodeRefBillProp {

    private String billEntityId;

    @Override
    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    @Override
    public DynamicObject[] loadRefBillObjects(String sPks, String fields) {
        List<Long> pks = new ArrayList<>();
        for (String pk : sPks.split(",")) {
            if (!pk.trim().isEmpty()) {
                pks.add(Long.valueOf(pk.trim()));
            }
        }
        return BusinessDataServiceHelper.load(billEntityId, fields, new QFilter[]{new QFilter("id", QCP.in, pks)});
    }
}
