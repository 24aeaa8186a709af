package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

/**
 * 按过滤条件对数据执行操作的服务。
 */
public interface BaseFilterRestApiService<P extends RestBaseFilterParam, R extends RestBaseFilterResult>
        extends RestApiService<P, R> {
}
