/*
 * Stores a list page size for a database user. For each submitted item it reads appId, formId and
 * pageSize, resolves a user id from the env query parameter, and passes them to
 * ListPageRepository.save. handle accepts only RestApiSaveParam and throws RestApiException
 * otherwise. The non-static inner save class uses the enclosing instance's repository, which each
 * ListPageServiceImpl creates once and reuses across calls.
 */
package kd.bos.nocode.restapi.service.sys;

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
import kd.bos.nocode.restapi.service.sys.repository.ListPageRepository;
import kd.bos.nocode.restapi.service.sys.repository.impl.ListPageRepositoryImpl;
import kd.bos.nocode.util.ListConfigUtils;

public class ListPageServiceImpl {

    private static final Log log = LogFactory.getLog(ListPageServiceImpl.class);

    /**
     * Reached from the inner save class through the enclosing instance, so that class has to stay
     * non-static.
     */
    private final ListPageRepository listPageRepository = new ListPageRepositoryImpl();

    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        log.debug("请求参数：{}", param);
        if (param instanceof RestApiSaveParam) {
            ListPageServiceSaveImpl saveService = new ListPageServiceSaveImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        }
        throw new RestApiException("请求不支持");
    }

    private class ListPageServiceSaveImpl implements SaveRestApiService {

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {

            long startTime = System.currentTimeMillis();

            // 1.构建响应参数
            RestApiSaveResult result = new RestApiSaveResult();
            final RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);
            // env is read from the HTTP query string, not from the request body, and the same
            // value applies to every item.
            String env = (String) param.getRequest().getHttpQueryString().get("env");
            for (Map<String, Object> item : param.getDataList()) {
                String appId =  (String) item.get("appId");
                String formId = (String)item.get("formId");
                // The user id depends only on env, so it is the same for every item, yet it is
                // looked up again on each pass.
                long userId = ListConfigUtils.getDBUserIdByEnv(env);
                // pageSize must be an Integer. If it is missing, unboxing throws
                // NullPointerException; if it is another numeric type, the cast throws
                // ClassCastException.
                int pageSize = (Integer) item.get("pageSize");
                listPageRepository.save(appId, formId, userId, pageSize);
            }
            // Set only after every save has returned; an exception from any save ends the method
            // before this line.
            result.setSuccessCount(param.getDataList().size());
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

    }

}
