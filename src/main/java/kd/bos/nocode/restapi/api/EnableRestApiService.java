package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

/**
 * 按条件启用服务。
 */
public interface EnableRestApiService extends BaseFilterRestApiService<RestBaseFilterParam, RestBaseFilterResult> {
}
