package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiBatchParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

/**
 * 批量处理服务（批量修改字段或执行业务操作）。
 */
public interface BatchRestApiService extends BaseFilterRestApiService<RestApiBatchParam, RestBaseFilterResult> {
}
