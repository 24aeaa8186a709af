/*
 * Describes a design-time reference-bill field: its key, target bill, displayed properties,
 * multi-select flag and data-fill mappings.
 */
package kd.bos.nocode.metadata;

import java.util.List;

/**
 * 关联单据类字段（设计时）
 */
public interface INoCodeRefBillField {

    String getKey();

    /** 选中关联单据后带出到本单的字段 */
    List<DataFillMap> getDataFill();

    /** 关联的单据 */
    String getBillEntityId();

    /** 显示的属性 */
    String getPropsDisplay();

    /** 是否多选 */
    boolean isMultiSelect();
}
