package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiTreeQueryResult;

/**
 * 树形查询服务。
 */
public interface TreeQueryRestApiService extends RestApiService<RestApiTreeQueryParam, RestApiTreeQueryResult> {
}
