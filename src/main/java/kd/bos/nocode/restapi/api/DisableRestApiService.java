package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

/**
 * 按条件禁用服务。
 */
public interface DisableRestApiService extends BaseFilterRestApiService<RestBaseFilterParam, RestBaseFilterResult> {
}
