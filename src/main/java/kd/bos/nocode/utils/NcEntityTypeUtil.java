package kd.bos.nocode.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 实体类型工具
 */
public class NcEntityTypeUtil {

    private NcEntityTypeUtil() {
    }

    /**
     * 按字段名或属性路径（如 creator.name、refbill.billno、attachment.fbasedataid.name）查找属性，找不到时返回 null
     */
    public static IDataEntityProperty findProperty(IDataEntityType entityType, String fieldName) {
        if (entityType == null || fieldName == null) {
            return null;
        }
        int dot = fieldName.indexOf('.');
        String name = dot < 0 ? fieldName : fieldName.substring(0, dot);
        IDataEntityProperty property = entityType instanceof MainEntityType
                ? ((MainEntityType) entityType).findProperty(name)
                : ((DynamicObjectType) entityType).getProperty(name);
        if (dot < 0 || property == null) {
            return property;
        }
        IDataEntityType subType = null;
        if (property instanceof EntryProp) {
            subType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
        } else if (property instanceof BasedataProp) {
            subType = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
        } else if (property instanceof INoCodeRefBillProp) {
            subType = EntityMetadataCache.getDataEntityType(((INoCodeRefBillProp) property).getBillEntityNumber());
        }
        return findProperty(subType, fieldName.substring(dot + 1));
    }
}
