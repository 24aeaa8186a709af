package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * REST API 服务。
 *
 * @param <P> 入参类型
 * @param <R> 响应数据类型
 */
public interface RestApiService<P extends RestApiParam<?>, R> {

    RestApiServiceData<R> execute(P param);

    /**
     * 是否处理该路由（表单标识之后的路径），用于同一表单下按路由分派的服务
     */
    default boolean match(String path) {
        return false;
    }
}
