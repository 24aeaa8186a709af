/*
 * Serves REST calls on a list_config path that save or delete list configuration rows, each keyed
 * by app id, form id and a user id derived from the env query parameter. match tests the path, and
 * execute takes the action from the URL text after the pattern and dispatches to save or delete.
 * Both walk every data entry, reject a missing appid or formid, check view permission and build
 * the same three equality filters. Save loads or creates one row per entry and persists them all
 * in one batch, while delete removes matching rows entry by entry.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ListConfigSaveImpl implements SaveRestApiService {
    /**
     * The same pattern serves both path matching and URL splitting, and the trailing slash is
     * optional.
     */
    private static final String REGEX = "/list_config/?";
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    private static final String BOS_NOCODE_LIST_CONFIG = "bos_nocode_list_config";

    private static final Log logger = LogFactory.getLog(ListConfigSaveImpl.class);
    private static final String USERID = "userid";


    @Override
    public boolean match(String path) {
        // find accepts the pattern anywhere in the path, so "/api/list_config/save" matches.
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
        // getAction throws before dispatch when the URL has nothing after the pattern.
        String action = getAction(param);
        switch (action) {
            case "save":
                return save(param);
            case "delete":
                return delete(param);
            default:
                throw new RestApiException("unknown request");
        }
    }


    private RestApiServiceData<RestApiSaveResult> delete(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        // Each entry's delete call runs inside the loop, so an invalid later entry throws only
        // after earlier entries were already passed to delete.
        for (Map<String, Object> data : param.getDataList()) {
            List<QFilter> filters = new ArrayList<>();
            String appid = (String)data.get("appid");
            if (StringUtil.isEmpty(appid)) {
                throw new RestApiException("appid can not be null");
            }
            String formid =  (String)data.get("formid");
            if (StringUtil.isEmpty(formid)) {
                throw new RestApiException("formid can not be null");
            }
            NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.view, formid);
            QFilter filter1 = new QFilter("appid", "=", appid);
            filters.add(filter1);
            QFilter filter2 = new QFilter("formid", "=", formid);
            filters.add(filter2);

            // A blank env fails checkState with an IllegalStateException rather than a
            // RestApiException.
            String env = (String) param.getRequest().getHttpQueryString().get("env");
            Preconditions.checkState(StringUtils.isNotBlank(env),"env不能为空");
            // The user id comes from env, not from the data entry, so the filter scopes rows to
            // that user.
            long userid = ListConfigUtils.getDBUserIdByEnv(env);
            filters.add(new QFilter(USERID, "=", userid));
            DeleteServiceHelper.delete(BOS_NOCODE_LIST_CONFIG, filters.toArray(new QFilter[0]));
        }
        return RestApiServiceData.ofTrue(null, start, System.currentTimeMillis());
    }


    private RestApiServiceData<RestApiSaveResult> save(RestApiSaveParam param) {
        List<DynamicObject> list = new ArrayList<>();
        long start = System.currentTimeMillis();
        for (Map<String, Object> data : param.getDataList()) {
            List<QFilter> filters = new ArrayList<>();
            String appid = (String)data.get("appid");
            if (StringUtil.isEmpty(appid)) {
                throw new RestApiException("appid can not be null");
            }

            String formid =  (String)data.get("formid");
            if (StringUtil.isEmpty(formid)) {
                throw new RestApiException("formid can not be null");
            }
            // Save uses a different permission check from delete, one that also takes the appid.
            NoCodePermHelper.verifyFuncPermPassTemp(FuncPermItemEnum.view, appid, formid);
            QFilter filter1 = new QFilter("appid", "=", appid);
            filters.add(filter1);
            QFilter filter2 = new QFilter("formid", "=", formid);
            filters.add(filter2);

            String env = (String) param.getRequest().getHttpQueryString().get("env");
            Preconditions.checkState(StringUtils.isNotBlank(env),"env不能为空");
            long userid = ListConfigUtils.getDBUserIdByEnv(env);
            filters.add(new QFilter(USERID, "=", userid));
            // When no row matches the three filters, a new one is created with the key fields set;
            // an existing row keeps its keys and only its config is replaced.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BOS_NOCODE_LIST_CONFIG, "appid,formid,userid,config", filters.toArray(new QFilter[0]));
            if (dynamicObject == null) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(BOS_NOCODE_LIST_CONFIG);
                dynamicObject.set("appid", appid);
                dynamicObject.set("formid", formid);
                dynamicObject.set(USERID,userid);
            }
            Object config = data.get("config");
            // Null or String config is stored unchanged, and any other value, such as a map, is
            // serialized to JSON text.
            dynamicObject.set("config", config == null || config instanceof String ? config : SerializationUtils.toJsonString(config));
            list.add(dynamicObject);
        }

        // Every entry is validated before this single save, so a validation error saves nothing.
        try {
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            logger.debug("save failed,data list :{}", param.getDataList());
            // Failure reports elapsed time as one duration, while success passes start and end
            // separately.
            return RestApiServiceData.ofFalse(RestApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                    e.getMessage(), new RestApiResponse(), System.currentTimeMillis() - start);
        }
        return RestApiServiceData.ofTrue(new RestApiResponse(), start, System.currentTimeMillis());
    }

    private String getAction(RestApiSaveParam param) {
        String url = param.getRequest().getUrl();
        // For "/api/list_config/save" the split gives ["/api", "save"], so the action is "save".
        // For "/api/list_config/" the trailing empty piece is dropped, leaving one element, which
        // throws.
        String[] split = url.split(REGEX);
        if (split.length < 2) {
            throw new RestApiException("unknown request");
        }
        return split[1];
    }
}
