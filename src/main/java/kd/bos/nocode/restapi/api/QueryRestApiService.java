package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;

/**
 * 查询服务。
 */
public interface QueryRestApiService extends RestApiService<RestApiQueryParam, RestApiQueryResult> {
}
