/*
 * Handles a list-order save request by turning each item's orderInfo list into an order-by string
 * with ListConfigUtils and returning it in the result's extra map under the key orderBy; the shown
 * code writes nothing. handle accepts only RestApiSaveParam, builds a fresh save service for each
 * call, and throws RestApiException for any other parameter type.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.util.ListConfigUtils;

public class ListOrderServiceImpl {

    private static final Log log = LogFactory.getLog(ListPageServiceImpl.class);

    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        log.debug("请求参数：{}", param);
        if (param instanceof RestApiSaveParam) {
            ListOrderServiceSaveImpl saveService = new ListOrderServiceSaveImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        }
        throw new RestApiException("请求不支持");
    }
    private static class ListOrderServiceSaveImpl implements SaveRestApiService {

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {

            // Start and end times bracket the work and are passed to ofTrue for the response.
            long startTime = System.currentTimeMillis();

            // 1.构建响应参数
            RestApiSaveResult result = new RestApiSaveResult();
            final RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            // Each loop pass overwrites this value, so only the last item's orderInfo reaches the
            // response. With two items, the second item's string is returned; with an empty list
            // it stays empty.
            String orderBy = "";
            for (Map<String, Object> item : param.getDataList()) {
                List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) item.get("orderInfo");

                orderBy = ListConfigUtils.buildOrderInfo(orderInfo);
            }
            response.setData(result);
            // Counts every submitted item, although only one order string is returned.
            result.setSuccessCount(param.getDataList().size());
            result.getExtra().put("orderBy",orderBy);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

    }
}
