/*
 * Runs the inherited filter-based status conversion with the disable operation number from
 * OperationType. It serves DisableRestApiService, typed to the base filter parameter and result
 * classes.
 */
package kd.bos.nocode.restapi.service.rowstatusconvert;

import kd.bos.nocode.restapi.api.DisableRestApiService;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.OperationType;

public class DisableRestApiServiceImpl extends RowStatusConvertApiServiceImpl<RestBaseFilterParam, RestBaseFilterResult> implements DisableRestApiService {
    @Override
    public String getOperationNumber() {
        return OperationType.DISABLE.getOp();
    }
}
