/*
 * Holds the input shared by every REST API call: the target app and form, an optional share id,
 * the primary keys of the ticked rows, and the raw HTTP request typed by T. Subclasses add fields
 * for each operation and fix T.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.ArrayList;
import java.util.List;

/**
 * REST API 入参的公共部分：应用、表单、分享标识与请求内容。
 *
 * @param <T> 请求体类型
 */
public class RestApiParam<T> {

    /**
     * 应用编码
     */
    private String appNumber;

    /**
     * 表单标识
     */
    private String formId;

    /**
     * 分享标识（分享页面访问时有值）
     */
    private String shareId;

    /**
     * 已勾选数据的主键
     */
    private List<String> selectedIds = new ArrayList<>();

    /**
     * Starts as an empty request, so getRequest() is non-null unless setRequest(null) is called.
     */
    private RestApiRequest<T> request = new RestApiRequest<>();

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Replaces the default empty list; after setSelectedIds(null), getSelectedIds() returns null.
     */
    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public RestApiRequest<T> getRequest() {
        return request;
    }

    public void setRequest(RestApiRequest<T> request) {
        this.request = request;
    }

    @Override
    public String toString() {
        // Prints only the app number, form id and request path, for example
        // "RestApiQueryParam{appNumber=a1, formId=f1, url=/a1/f1}", using the runtime subclass
        // name; a null request prints url=null.
        return getClass().getSimpleName() + "{appNumber=" + appNumber + ", formId=" + formId
                + ", url=" + (request == null ? null : request.getUrl()) + "}";
    }
}
