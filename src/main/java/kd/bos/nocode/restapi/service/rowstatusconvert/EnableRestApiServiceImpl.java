/*
 * Runs the inherited filter-based status conversion with the enable operation number from
 * OperationType. It serves EnableRestApiService, typed to the base filter parameter and result
 * classes.
 */
package kd.bos.nocode.restapi.service.rowstatusconvert;

import kd.bos.nocode.restapi.api.EnableRestApiService;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.OperationType;

public class EnableRestApiServiceImpl extends RowStatusConvertApiServiceImpl<RestBaseFilterParam,RestBaseFilterResult> implements EnableRestApiService {
    @Override
    public String getOperationNumber() {
        return OperationType.ENABLE.getOp();
    }
}
