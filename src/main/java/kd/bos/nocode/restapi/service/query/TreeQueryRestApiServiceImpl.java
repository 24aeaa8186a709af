/*
 * Serves a tree-query REST request by handing the parameter to the system custom handler and
 * returning that handler's result only when its pair's key reports the request as handled;
 * otherwise the result is null.
 */
package kd.bos.nocode.restapi.service.query;

import kd.bos.nocode.restapi.api.TreeQueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiTreeQueryResult;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;

public class TreeQueryRestApiServiceImpl implements TreeQueryRestApiService{

    @Override
    public RestApiServiceData<RestApiTreeQueryResult> execute(RestApiTreeQueryParam param) {
        // The cast to RestApiParam lets the shared system handler accept this tree-query
        // parameter; the returned pair carries a handled flag and the response.
        Pair<Boolean, RestApiServiceData<RestApiTreeQueryResult>> sysHandle = SysServiceHelpHandle.sysCustomHandle((RestApiParam) param);
        // Boolean.TRUE.equals is false for both a false and a null key, so only an explicit true
        // returns the handler's data.
        if (Boolean.TRUE.equals(sysHandle.getKey())) {
            return sysHandle.getValue();
        }
        // When the system handler does not claim the request, no fallback query runs here and
        // callers receive null.
        return null;
    }

}
