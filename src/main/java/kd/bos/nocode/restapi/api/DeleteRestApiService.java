package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;

/**
 * 删除服务。
 */
public interface DeleteRestApiService extends RestApiService<RestApiDeleteParam, RestApiDeleteResult> {
}
