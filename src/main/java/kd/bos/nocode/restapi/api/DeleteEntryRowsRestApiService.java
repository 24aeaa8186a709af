package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiDeleteEntryRowsParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;

/**
 * 删除分录行服务。
 */
public interface DeleteEntryRowsRestApiService extends RestApiService<RestApiDeleteEntryRowsParam, RestApiSaveResult> {
}
