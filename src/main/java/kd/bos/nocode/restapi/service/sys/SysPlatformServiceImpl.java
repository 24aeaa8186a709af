/*
 * Answers platform-wide statistics queries. handle sends query parameters to the nested
 * PlatformServiceQueryImpl and throws RestApiException for every other parameter type. The query
 * first requires platform-admin permission. It then loads the ids of apps in the no-code cloud,
 * leaving out the "nocode_fromtemplate_app" app, and counts the form metadata rows bound to those
 * apps. It returns one row with the app count, the form count and a record count of 0.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SysPlatformServiceImpl {

    /**
     * The save and delete branches are empty, so those requests also end at the exception below.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {

        } else if (param instanceof RestApiQueryParam) {
            PlatformServiceQueryImpl adminServiceQuery = new PlatformServiceQueryImpl();
            return (RestApiServiceData<R>) adminServiceQuery.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {

        }
        throw new RestApiException("请求不支持");
    }


    private static final Log log = LogFactory.getLog(SysPlatformServiceImpl.class);

    private static final String PROP_ID = "id";

    private static final String PROP_BIZAPP_ID = "bizappid";

    private static final String PROP_NAME = "name";

    private static final String PROP_NUMBER = "number";

    private static final String ALGO_KEY_COUNT = "NOCODE_PLATINFO_COUNT_FORM";

    private static final String PROP_BIZCLOUD = "bizcloud";

    /**
     * Stateless query service; a new instance is made for each request in handle.
     */
    public static class PlatformServiceQueryImpl implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // Timing starts before the permission check, so the reported span includes it.
            long startTime = System.currentTimeMillis();
            // 权限校验 平台管理员
            NoCodePermHelper.verifyPlatManage();

            List< Map<String, Object>> ret = new ArrayList<>(8);

            // 过滤条件
            ArrayList<QFilter> appFilters = new ArrayList<>();
            // The cloud id comes from the local cache, so only apps in the no-code cloud are
            // counted.
            appFilters.add(new QFilter("bizcloud", "=", RestApiServiceLocalCache.getNoCodeCloudId() ));
            appFilters.add(new QFilter("number", "!=", "nocode_fromtemplate_app" ));

            int records = 0;
            int formNums = 0;
            // Only the id field is loaded, because only primary keys are needed for the form
            // lookup.
            DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id", appFilters.toArray(new QFilter[0]));

            // Primary keys are turned into strings so they can be used as the values of the "in"
            // filter on bizappid.
            List<String> appids = Arrays.stream(apps).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
            // With no apps, the form query is skipped and formNums stays 0, so no query runs with
            // an empty in-list.
            if(!appids.isEmpty()){
                //应用下的所有form
                QFilter formFilter = new QFilter("bizappid", "in", appids);
                DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "number", new QFilter[]{formFilter});
                // Only the size of this list is used, which equals the number of form rows loaded.
                List<String> formids = Arrays.stream(forms).map(e -> e.getString("number")).map(String::valueOf).collect(Collectors.toList());
                formNums = formids.size();
            }
            // For example, 3 apps with 5 forms between them give the row {appNums: 3, formNums: 5,
            // recordNums: 0}.
            Map<String, Object> row = Maps.of("appNums",appids.size());
            row.put("formNums",formNums);
            row.put("recordNums",records);
            ret.add(row);

            // 接口返回结果
            RestApiQueryResult result = new RestApiQueryResult();
            result.setRows(ret);
            // Fixed at 1 because the result always holds exactly one statistics row.
            result.setTotalCount(1);

            // 响应结果
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);

            log.debug("nocode AppServiceQueryImpl execute end");
            long endTime = System.currentTimeMillis();
            // Wraps the response as a successful result carrying the start and end times.
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }


    }
}
