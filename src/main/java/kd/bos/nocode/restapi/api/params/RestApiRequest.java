/*
 * Holds one HTTP request as received: the path, the full address, the form id, the filter text,
 * the query-string pairs and the parsed JSON body of type T. It holds the data and checks none of
 * it.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次 HTTP 请求的内容。
 *
 * @param <T> 请求体（JSON）解析后的类型
 */
public class RestApiRequest<T> {

    /**
     * 请求路径（不含查询串），以 /{appNumber}/{formId}[/{router}] 结尾
     */
    private String url;

    /**
     * 完整请求地址（含查询串）
     */
    private String fullRequestUrl;

    /**
     * 表单标识
     */
    private String formId;

    /**
     * 过滤表达式（查询串 filter）
     */
    private String filter;

    /**
     * 查询串参数
     */
    private Map<String, String> httpQueryString = new HashMap<>();

    /**
     * 请求体
     */
    private T data;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFullRequestUrl() {
        return fullRequestUrl;
    }

    public void setFullRequestUrl(String fullRequestUrl) {
        this.fullRequestUrl = fullRequestUrl;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Returns the live map, so callers can add query-string pairs to it directly.
     */
    public Map<String, String> getHttpQueryString() {
        return httpQueryString;
    }

    /**
     * Replaces the default empty map; passing null makes getHttpQueryString() return null.
     */
    public void setHttpQueryString(Map<String, String> httpQueryString) {
        this.httpQueryString = httpQueryString;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
