package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiAppendEntryRowsParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;

/**
 * 追加分录行服务。
 */
public interface AppendEntryRowsRestApiService extends RestApiService<RestApiAppendEntryRowsParam, RestApiSaveResult> {
}
