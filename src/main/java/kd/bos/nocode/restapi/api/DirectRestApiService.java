/*
 * Declares a service that writes the HTTP response itself for a matching route and returns
 * nothing.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiParam;

/**
 * 直接写 HTTP 响应（如下载文件）的服务，不返回数据。
 */
public interface DirectRestApiService {

    /**
     * 是否处理该路由（表单标识之后的路径）
     */
    boolean match(String path);

    void execute(RestApiParam<?> param);
}
