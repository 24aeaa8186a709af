/*
 * Multi-select reference property stored as text. It reports billEntityId as both the entity id
 * and the entity number, and it looks up the entity type in the metadata cache.
 */
package kd.bos.nocode.ext.property;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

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

    /**
     * Returns the same value as getBillEntityId, so existence checks by number use this id.
     */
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

    /**
     * Kept out of JSON output; a null id returns null without a cache lookup.
     */
    @JSONField(serialize = false)
    public MainEntityType getBillEntityType() {
        return billEntityId == null ? null : EntityMetadataCache.getDataEntityType(billEntityId);
    }

    /**
     * Always returns true, whatever the settings.
     */
    @Override
    public boolean isMultiSelect() {
        return true;
    }
}
