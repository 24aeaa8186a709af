/*
 * Carries a list query: which fields to return, the sort text, paging and the result shape. It
 * inherits the app, form and request fields, and its paging fields start at page 1 with 20 rows
 * per page.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.Map;
import java.util.Set;

/**
 * 查询入参。
 */
public class RestApiQueryParam extends RestApiParam<Map<String, Object>> {

    /**
     * 查询字段，未指定时为 null（由服务取列表配置的字段）
     */
    private Set<String> select;

    /**
     * Sort text passed through as given; the field keeps the underscored name of the request key.
     */
    private String order_by;

    /**
     * 页码，从 1 开始；0 表示不分页
     */
    private int page_no = 1;

    /**
     * Defaults to 20 rows, so a query that sets neither paging field asks for the first page of
     * 20.
     */
    private int page_size = 20;

    /**
     * 是否按实体结构（而非显示值）返回数据
     */
    private boolean dyObjResult;

    public Set<String> getSelect() {
        return select;
    }

    public void setSelect(Set<String> select) {
        this.select = select;
    }

    public String getOrder_by() {
        return order_by;
    }

    public void setOrder_by(String order_by) {
        this.order_by = order_by;
    }

    public int getPage_no() {
        return page_no;
    }

    public void setPage_no(int page_no) {
        this.page_no = page_no;
    }

    public int getPage_size() {
        return page_size;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    public boolean isDyObjResult() {
        return dyObjResult;
    }

    public void setDyObjResult(boolean dyObjResult) {
        this.dyObjResult = dyObjResult;
    }
}
