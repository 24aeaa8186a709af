package kd.bos.nocode.ext.property;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 无代码多选引用单据字段：以逗号分隔保存所引用单据的id
 */
public class NoCodeMulRefBillProp extends TextProp implements INoCodeRefBillProp {

    private String billEntityId;

    private String mainDisplayProperty;

    @Override
    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    @Override
    public String getBillEntityNumber() {
        return billEntityId;
    }

    @Override
    public String getMainDisplayProperty() {
        return mainDisplayProperty;
    }

    public void setMainDisplayProperty(String mainDisplayProperty) {
        this.mainDisplayProperty = mainDisplayProperty;
    }

    /** 显示字段 */
    public String getDisplayProp() {
        return mainDisplayProperty;
    }

    public MainEntityType getBillEntityType() {
        return billEntityId == null ? null : EntityMetadataCache.getDataEntityType(billEntityId);
    }

    /** 按逗号分隔的 id 加载所引用的单据（含显示字段） */
    public DynamicObject[] loadRefBillObjects(String ids, String displayProp) {
        Object[] pks = Arrays.stream(ids.split(",")).map(String::trim).filter(id -> !id.isEmpty()).map(Long::valueOf).toArray();
        return BusinessDataServiceHelper.load(billEntityId, "id," + displayProp, new QFilter[]{new QFilter("id", "in", pks)});
    }
}
