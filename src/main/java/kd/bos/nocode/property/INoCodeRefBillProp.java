/*
 * Adds reference-bill behaviour to field properties: the target bill ids and display field,
 * loading referenced rows from a comma-separated key string, and finding a sibling related-table
 * field. isMultiSelect answers false unless an implementor overrides it.
 */
package kd.bos.nocode.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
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
                // Blank pieces are skipped, so 12, ,34, loads ids 12 and 34; a non-numeric piece
                // throws NumberFormatException and a null sPks throws NullPointerException.
                pks.add(Long.valueOf(pk.trim()));
            }
        }
        // Loads the given fields of the bills whose id is in the parsed list, from the entity
        // named by getBillEntityId.
        return BusinessDataServiceHelper.load(getBillEntityId(), fields, new QFilter[]{new QFilter("id", QCP.in, pks)});
    }

    /**
     * 是否多选
     */
    default boolean isMultiSelect() {
        return false;
    }

    /**
     * 展示本字段所引用单据的关联表格字段标识（关联表格的 refBillKey 指向本字段），没有则为 null
     */
    default String getRefTableKey() {
        // Returns null when this object is not a data entity property or has no parent, because
        // there are then no siblings to scan.
        if (!(this instanceof IDataEntityProperty) || ((IDataEntityProperty) this).getParent() == null) {
            return null;
        }
        String name = ((IDataEntityProperty) this).getName();
        for (IDataEntityProperty p : ((IDataEntityProperty) this).getParent().getProperties()) {
            // The first sibling related-table property whose refBillKey equals this property's
            // name wins, and later matches are ignored.
            if (p instanceof NoCodeRefBillTableProp && name.equals(((NoCodeRefBillTableProp) p).getRefBillKey())) {
                return p.getName();
            }
        }
        return null;
    }
}
