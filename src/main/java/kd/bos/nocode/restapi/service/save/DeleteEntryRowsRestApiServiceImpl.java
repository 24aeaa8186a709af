/*
 * Handles a request to delete entry rows from existing bills. It runs a DeleteEntryRowService
 * through initialize, preExecute and execute, then turns its per-bill results into a success or
 * failure response with the elapsed milliseconds.
 */
package kd.bos.nocode.restapi.service.save;

import kd.bos.nocode.restapi.api.DeleteEntryRowsRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteEntryRowsParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.service.save.service.DeleteEntryRowService;

/**
 * 描述：
 * 删除单据分录
 *
 */
public class DeleteEntryRowsRestApiServiceImpl implements DeleteEntryRowsRestApiService {

    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiDeleteEntryRowsParam param) {
        long startTime = System.currentTimeMillis();
        DeleteEntryRowService deleteEntryRowService = new DeleteEntryRowService();
        deleteEntryRowService.initialize(param);
        deleteEntryRowService.preExecute();
        RestApiSaveResult result = deleteEntryRowService.execute();
        long endTime = System.currentTimeMillis();
        RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
        response.setData(result);
        // Every item must have bill status set for success. allMatch over an empty list is true,
        // so a result with no items is reported as success.
        boolean allMatch = result.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
        if (allMatch) {
            return RestApiServiceData.ofTrue(response,(endTime-startTime));
        }else {
            // On any failed item the response still carries all item results, so callers can see
            // which bills went through.
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "操作失败", response, (endTime - startTime));
        }
    }

}
