/*
 * Declares the automatic-node operations of a no-code flow. Each query, calc, bill and API method
 * takes a list of input-parameter maps and a list of output-parameter maps, and returns a result
 * map. queryStartNodeFormData takes a single map and returns rows. The last method takes an entity
 * number and a business key and returns nothing.
 */
package kd.bos.nocode.wf;

import java.util.List;
import java.util.Map;

/**
 * 无代码流程的自动节点服务（平台按名调用）：查找数据、计算、修改单据、新增单据、调用接口
 */
public interface NoCodeWfService {

    Map<String, Object> queryByRela(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> queryByFilter(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> queryByApi(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> calc(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> updateBill(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> newBill(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    List<Map<String, Object>> queryStartNodeFormData(Map<String, Object> inParams);

    Map<String, Object> invokeApi(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    void deleteWfInfoByEntityNumberAndBusinessKey(String entityNumber, String businessKey);
}
