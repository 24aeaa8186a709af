/*
 * Carries a batch request against a list. To the base filter parameter it adds the operation, two
 * filter expressions, search text, the list scheme, the sort order and the field updates. Every
 * member is a plain getter or setter; fields starts as an empty list, and every other field here
 * stays null until set.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 批量处理入参：对列表中按条件选中的数据批量修改字段（operation 为 edit）或执行业务操作（operation 为操作编码）。
 */
public class RestApiBatchParam extends RestBaseFilterParam {

    /**
     * edit 或操作编码
     */
    private String operation;

    /**
     * 选中数据的过滤表达式
     */
    private String filter;

    /**
     * 列表当前的过滤表达式（用于计算行号）
     */
    private String queryFilter;

    /**
     * 全文搜索
     */
    private String search;

    /**
     * 列表方案 id
     */
    private String schemaId;

    private String orderBy;

    /**
     * 待更新字段：field、value 等
     */
    private List<Map<String, Object>> fields = new ArrayList<>();

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Identifies the rows the batch acts on, while queryFilter below is the list's own filter.
     */
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(String queryFilter) {
        this.queryFilter = queryFilter;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * Returns the held list itself, so entries added through it change this parameter.
     */
    public List<Map<String, Object>> getFields() {
        return fields;
    }

    /**
     * Replaces the list as given; passing null makes getFields return null.
     */
    public void setFields(List<Map<String, Object>> fields) {
        this.fields = fields;
    }
}
