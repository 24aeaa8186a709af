/*
 * Declares the default-value calculation service. It works out a field's default as a fixed value,
 * a formula result or a record from a query form, and turns filter rows into filter text or
 * QFilter arrays. getFilterInfo is overloaded with and without a form id.
 */
package kd.bos.nocode.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.orm.query.QFilter;

/**
 * 字段默认值计算服务（平台按名调用）：固定值、公式、查询表单记录
 */
public interface NoCodeDefValueCalculatorService {

    Object getValue(IDataModel model, DynamicObject dataEntity, DynamicProperty property, int rowIndex, Object defVal);

    String getFilterInfo(List<Map<String, Object>> filterRows, String formId);

    String getFilterInfo(List<Map<String, Object>> filterRows);

    /** 把过滤条件中的 ${model.字段} 换成模型中的当前值 */
    void parseExpression(List<Map<String, Object>> filterInfos, IDataModel model);

    Map<String, Object> getQueryFormRecord(String expression, RaiseEventSource arg, IDataModel model);

    QFilter[] getFilters(List<Map<String, Object>> filterInfos, String formId);
}
