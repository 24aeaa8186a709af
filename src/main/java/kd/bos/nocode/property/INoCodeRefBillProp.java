package kd.bos.nocode.property;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 关联单据类字段（运行时属性）
 */
public interface INoCodeRefBillProp {

    /** 关联的单据标识 */
    String getBillEntityId();

    /**
     * 按字段值（逗号分隔的关联单据主键）加载关联单据
     *
     * @param sPks   关联单据主键
     * @param fields 要加载的字段，逗号分隔
     */
    DynamicObject[] loadRefBillObjects(String sPks, String fields);
}
