/*
 * Carries the result of an HTTP call made by a workflow: status code, body and response headers.
 */
package kd.bos.nocode.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程调用接口的应答：状态码、应答体、应答头
 */
public class WorkflowHttpResponse {

    private int statusCode;
    private String responseBody;
    private Map<String, String> originHeaders = new HashMap<>();

    /**
     * True only for 2xx codes; 204 counts, while 302 and the unset default 0 do not.
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    /**
     * Returns the live map, so callers fill in the headers through it.
     */
    public Map<String, String> getOriginHeaders() {
        return originHeaders;
    }
}
