/*
 * Handles a request to append entry rows to existing bills. It runs an AppendEntryRowService
 * through initialize, preExecute and execute, wraps the save result in a response, and reports the
 * elapsed milliseconds.
 */
package kd.bos.nocode.restapi.service.save;

import kd.bos.nocode.restapi.api.AppendEntryRowsRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiAppendEntryRowsParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.service.save.service.AppendEntryRowService;

/**
 * 描述：
 * 追加单据分录
 *
 */
public class AppendEntryRowsRestApiServiceImpl implements AppendEntryRowsRestApiService {

    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiAppendEntryRowsParam param) {
        long startTime = System.currentTimeMillis();
        AppendEntryRowService appendEntryRowService = new AppendEntryRowService();
        appendEntryRowService.initialize(param);
        appendEntryRowService.preExecute();
        RestApiSaveResult apiSaveResult = appendEntryRowService.execute();
        long endTime = System.currentTimeMillis();
        RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
        response.setData(apiSaveResult);
        // Success is passed as true when any item in the result has bill status set. anyMatch on
        // an empty list yields false, so a result with no items is reported as failure.
        return RestApiServiceData.of(apiSaveResult.getResult().stream().anyMatch(RestApiSaveItemData::isBillStatus), response,(endTime-startTime));
    }

}
