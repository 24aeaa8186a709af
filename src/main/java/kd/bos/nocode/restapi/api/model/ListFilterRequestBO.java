/*
 * Collects the list-filter values of a REST call's query string into one object. build is the
 * entry point: it copies five query parameters, and any parameter missing from the query leaves
 * its field null.
 */
package kd.bos.nocode.restapi.api.model;

import java.util.Map;

import kd.bos.nocode.restapi.api.params.RestApiParam;

/**
 * 列表筛选器请求：取自查询串 appid、formid、headField、groupField、search。
 */
public class ListFilterRequestBO {

    private String appId;

    private String formId;

    /**
     * 列表头筛选的字段
     */
    private String headField;

    /**
     * 分组字段
     */
    private String groupField;

    /**
     * 全文搜索
     */
    private String searchText;

    public static ListFilterRequestBO build(RestApiParam<?> param) {
        // Keys are looked up exactly as written here, lowercase appid and formid but camel-case
        // headField and groupField, with search feeding the search text.
        Map<String, String> query = param.getRequest().getHttpQueryString();
        ListFilterRequestBO requestBO = new ListFilterRequestBO();
        requestBO.setAppId(query.get("appid"));
        requestBO.setFormId(query.get("formid"));
        requestBO.setHeadField(query.get("headField"));
        requestBO.setGroupField(query.get("groupField"));
        // searchText has no setter, so it is assigned directly and can only be filled by build.
        requestBO.searchText = query.get("search");
        return requestBO;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getHeadField() {
        return headField;
    }

    public void setHeadField(String headField) {
        this.headField = headField;
    }

    public String getGroupField() {
        return groupField;
    }

    public void setGroupField(String groupField) {
        this.groupField = groupField;
    }

    public String getSearchText() {
        return searchText;
    }
}
