/*
 * Thread-local holder for the current HTTP response. RestApiServlet sets it at the start of each
 * request and removes it at the end, so code on the same thread can write output directly;
 * getResponse returns null outside that window.
 */
package kd.bos.nocode.restapi.servlet.context;

import javax.servlet.http.HttpServletResponse;

/**
 * 当前请求的上下文：直接输出文件流的服务从这里取响应对象
 */
public class RestApiContext {

    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    private RestApiContext() {
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }

    public static void setResponse(HttpServletResponse response) {
        RESPONSE.set(response);
    }

    public static void remove() {
        RESPONSE.remove();
    }
}
