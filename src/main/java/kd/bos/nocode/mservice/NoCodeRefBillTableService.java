package kd.bos.nocode.mservice;

import java.util.Map;

/**
 * 关联表格服务：为表单设计中的关联表格生成、保存所引用的表单（平台按名称调用：NoCodeRefBillTableService）
 */
public interface NoCodeRefBillTableService {

    /** 按设计内容（及保存前的内容）生成关联表格引用的表单 */
    Map<String, Object> generateRefBill(Map<String, Object> content, Map<String, Object> oldContent);

    /** 表单保存后，保存关联表格引用表单的元数据 */
    Map<String, Object> saveRefTableMetas(Map<String, Object> content, Map<String, Object> result);
}
