package kd.bos.nocode.restapi.service.statistics;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Every overload has a default, so implementations override only the statistics they support.
 */
public interface FieldStatisticsHandler {

    /**
     * 分组信息统计，以及合计信息 agg
     * @param formId 表单标识
     * @param fieldName 字段标识
     * @param filters 过滤器条件
     * @return 统计信息
     */
    default Map<String, Object> handle(String formId, String fieldName, QFilter[] filters) {
        // Unlike the other two overloads, which return an empty map, this default returns null, so
        // callers must check for null before use.
        return null;
    }

    /**
     * 各字段统计信息
     * @param formId 表单标识
     * @param fieldName 字段标识
     * @param filters 过滤器条件
     * @param fieldValue 统计字段的内容
     * @return 该字段的各统计信息
     */
    default Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue) {
        return new HashMap<>(8);
    }

    /**
     * agg详情 ： 求最大最小等
     * @param formId 统计表单标识
     * @param fieldName 字段标识
     * @param filters 过滤器条件
     * @param fieldValue 统计字段的内容
     * @param originName 标题字段名
     * @return 字段统计的某个值
     */
    default Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue, String originName) {
        return new HashMap<>(8);
    }


}
