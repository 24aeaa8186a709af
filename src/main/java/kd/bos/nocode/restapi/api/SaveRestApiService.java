package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;

/**
 * 保存（新增、修改）服务。
 */
public interface SaveRestApiService extends RestApiService<RestApiSaveParam, RestApiSaveResult> {
}
