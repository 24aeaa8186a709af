/*
 * Creates or updates bills for a REST request. A system-level hook gets the first chance to
 * answer. Otherwise a SaveService is initialized, prepared and executed, and the combined insert
 * and update results are returned as success only when every item succeeded, together with the
 * model time.
 */
package kd.bos.nocode.restapi.service.save;

import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.save.service.SaveService;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;

/**
 * 描述：
 * 新增，更新数据实现
 *
 */
public class SaveRestApiServiceImpl implements SaveRestApiService {

    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
        Pair<Boolean, RestApiServiceData<RestApiSaveResult>> sysHandle = SysServiceHelpHandle.sysCustomHandle((RestApiParam) param);
        // When the hook reports that it handled the request, its data is returned as is, with no
        // save and no timing.
        if (sysHandle.getKey()) {
            return sysHandle.getValue();
        }

        long startTime = System.currentTimeMillis();
        SaveService service = new SaveService();
        service.initialize(param);
        service.preExecute();
        RestApiSaveResult apiSaveResult = service.execute();
        // The measured time covers only the service steps, not the hook call above.
        long modelTimeCost = System.currentTimeMillis() - startTime;
        RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
        response.setData(apiSaveResult);
        // allMatch is true for an empty result, so a request with nothing to save reports success.
        boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
        if (allMatch) {
            return RestApiServiceData.ofTrue(response,modelTimeCost);
        }else {
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "操作失败", response, modelTimeCost);
        }

    }

}
