/*
 * Converts a form's list filter rows into an array of QFilter conditions.
 */
package kd.bos.nocode.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件服务：把列表过滤行转换为 QFilter
 */
public interface NoCodeFilterService {

    QFilter[] getQFilters(String formId, List<Map<String, Object>> filterRows);
}
