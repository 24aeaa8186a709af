package kd.bos.nocode.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 无代码引用单据字段（单选、多选）的属性
 */
public interface INoCodeRefBillProp {

    /**
     * 引用单据的表单标识
     */
    String getBillEntityId();

    /**
     * 引用单据的实体编码
     */
    String getBillEntityNumber();

    /**
     * 引用单据的显示字段
     */
    String getMainDisplayProperty();

    /**
     * 按字段值（逗号分隔的关联单据主键）加载关联单据
     *
     * @param sPks   关联单据主键
     * @param fields 要加载的字段，逗号分隔
     */
    default DynamicObject[] loadRefBillObjects(String sPks, String fields) {
        List<Long> pks = new ArrayList<>();
        for (String pk : sPks.split(",")) {
            if (!pk.trim().isEmpty()) {
                pks.add(Long.valueOf(pk.trim()));
            }
        }
        return BusinessDataServiceHelper.load(getBillEntityId(), fields, new QFilter[]{new QFilter("id", QCP.in, pks)});
    }

    /**
     * 是否多选
     */
    default boolean isMultiSelect() {
        return false;
    }

    /**
     * 所属引用单据表格的字段标识（不在引用表格中时为空）
     */
    default String getRefTableKey() {
        return null;
    }
}
