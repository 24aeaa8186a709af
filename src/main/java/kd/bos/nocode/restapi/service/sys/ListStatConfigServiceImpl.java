/*
 * Serves REST requests for a form's list statistics settings, stored as a JSON list in the
 * statinfo column of one bos_nocode_statconfig record per app, form and user id. handle sends
 * query params to the query service and save params to the save service; both first check app,
 * form and env with checkParam. A query loads the stored settings, drops entries whose field no
 * longer has the configured panel type, and computes each remaining statistic through
 * FieldStatisticsHandlerRegistry under filters that include permissions. A save merges one field's
 * setting into the stored list and writes the record back.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.bo.ListStatConfigBO;
import kd.bos.nocode.restapi.bo.ListStatValidateBO;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.statistics.FieldStatisticsHandler;
import kd.bos.nocode.restapi.service.statistics.FieldStatisticsHandlerRegistry;
import kd.bos.nocode.restapi.service.statistics.FieldStatisticsService;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.constant.StatPanelTypeEnum;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.validator.BeanValidator;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class ListStatConfigServiceImpl {
    private static final Log log = LogFactory.getLog(ListStatConfigServiceImpl.class);
    private static final String STAT_INFO = "statinfo";
    /**
     * Query and save both load this column list, so a loaded save record still holds the existing
     * statinfo that getStatRowStr merges into.
     */
    private static final String SELECTED_PROPERTIES = "id,appid,formid,userid,statinfo,creator,createdate,modifier,modifydate";
    public static final ListSchemaService LIST_SCHEMA_SERVICE = ListSchemaService.create();

    /**
     * Only query and save params are handled; any other param type throws. The casts to R are
     * unchecked and rely on the caller expecting the matching result type.
     */
    public <T, R> RestApiServiceData<R> handle(final RestApiParam<T> param) {
        log.debug("请求参数：{}", param);
        if (param instanceof RestApiQueryParam) {
            ListStatConfigServiceQueryImpl queryService = new ListStatConfigServiceQueryImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiSaveParam) {
            ListStatConfigServiceSaveImpl saveService = new ListStatConfigServiceSaveImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        }
        throw new RestApiException("请求不支持");
    }
    
    /**
     * Preconditions.checkState throws IllegalStateException, not RestApiException, so a blank app
     * id, form id or env reaches the caller as that exception type.
     */
    public static void checkParam(String appId, String formId, String env) {
        Preconditions.checkState(StringUtils.isNotBlank(appId), "appId不能为空");
        Preconditions.checkState(StringUtils.isNotBlank(formId), "formId不能为空");
        Preconditions.checkState(StringUtils.isNotBlank(env), "env不能为空");
    }

    public static class ListStatConfigServiceQueryImpl implements QueryRestApiService {
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(final RestApiQueryParam param) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);

            long start = System.currentTimeMillis();
            
            String appId = param.getRequest().getHttpQueryString().get("appid");
            String formId = param.getRequest().getHttpQueryString().get("formid");
            String env = param.getRequest().getHttpQueryString().get("env");
            checkParam(appId, formId, env);
            
            // The stored settings are read before any filter is built, so a missing setting
            // returns no rows whatever filter is sent.
            List<Map<String, Object>> configuredStatInfo = getConfiguredStatInfo(appId, formId, env);
            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            String filterStr = param.getRequest().getFilter();
            String searchText = httpQueryString.get("search");
            QFilter[] filters = FilterUtil.getQFilters(formId, filterStr, searchText);
            String schemaId = httpQueryString.get("schemaId");
            // A schemaId must be numeric: Long.parseLong throws NumberFormatException for any
            // other non-empty value. Its schema filters are appended after the request filters.
            if (StringUtils.isNotEmpty(schemaId)) {
                filters = ArrayUtils.addAll(filters, ListSchemaService.create().getSchemaFilters(Long.parseLong(schemaId)));
            }
            List<Map<String, Object>> listStatInfo = getStatInfo(configuredStatInfo, formId, filters);
            result.setRows(listStatInfo);

            long end = System.currentTimeMillis();

            return RestApiServiceData.ofTrue(response, start, end);
        }

        /**
         * Always reads the runtime settings and applies no schema filter; only the filter string
         * and the search text narrow the data.
         */
        public List<Map<String, Object>> getStatInfo(String appId, String formId, String filterStr, String searchText) {
            List<Map<String, Object>> configuredStatInfo = getConfiguredStatInfo(appId, formId, NoCodeEnvironmentEnum.RUNTIME.getCode());
            return getStatInfo(configuredStatInfo, formId, FilterUtil.getQFilters(formId, filterStr, searchText));
		}

        /**
         * Builds one output row per setting that still applies, in stored order. An entry is
         * skipped when the field's current panel type differs from the stored one, when its
         * rptType is unknown, when no handler is registered, or when the handler returns no
         * details for that type.
         */
        private List<Map<String, Object>> getStatInfo(List<Map<String, Object>> listStatConfig, String formId, QFilter[] qFilters) {
            // Permission filters are combined once, with the app id looked up from the form, and
            // shared by every statistic in the loop.
            QFilter[] allFilters = NoCodePermHelper.combinePermFilter(FormMetaUtil.getAppIdByFormId(formId), formId, qFilters);

            List<Map<String, Object>> newRows = new ArrayList<>(listStatConfig.size());
            MainEntityType dt = NcEntityTypeUtil.getDataEntityType(formId);
            for (Map<String, Object> configRow : listStatConfig) {
                String rptType = (String) configRow.get("rptType");
                String fieldName = (String) configRow.get("fieldName");
                String panelType = (String) configRow.get("panelType");

                Optional<ReportTypeEnum> reportTypeEnumOptional = ReportTypeEnum.getByCode(rptType);
                final Map<String, Object> fieldStatInfo = new HashMap<>(3);
                fieldStatInfo.put("fieldName", fieldName);

                // 此处需要count实际面板类型，然后进行判断，看是否和配置的一样，如果一样才能展示统计结果
                final IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, fieldName);
                final StatPanelTypeEnum currentPanelType = FieldStatisticsService.getStatPanelType(property);
                // The enum's string form is compared without case to the stored panelType, so
                // "Number" matches NUMBER. A missing panelType never matches, so that entry is
                // skipped.
                if (!currentPanelType.toString().equalsIgnoreCase(panelType)) {
                    continue;
                }

                // An rptType code that ReportTypeEnum does not recognise leaves the Optional
                // empty, so no row is added for it.
                reportTypeEnumOptional.ifPresent(reportTypeEnum -> {
                    final Map<String, Object> details;
                    if (ReportTypeEnum.GROUP == reportTypeEnum) {

                        /*
                         * 指定特殊的按字段分组
                         */
                        String fieldValue = (String) configRow.get("fieldValue");
                        // GROUP settings use the SPECIAL_GROUP_VALUE handler with the stored
                        // fieldValue, but its result is read back under the GROUP code key.
                        FieldStatisticsHandler handler = FieldStatisticsHandlerRegistry.getHandler(ReportTypeEnum.SPECIAL_GROUP_VALUE);
                        Map<String, Object> infos = handler.handle(formId, fieldName, allFilters, fieldValue);

                        details = (Map<String, Object>) infos.get(ReportTypeEnum.GROUP.getCode());
                    } else {
                        FieldStatisticsHandler handler = FieldStatisticsHandlerRegistry.getHandler(reportTypeEnum);
                        if (Objects.nonNull(handler)) {
                            Map<String, Object> infos = handler.handle(formId, fieldName, allFilters);
                            details = (Map<String, Object>) infos.get(reportTypeEnum.getCode());
                        } else {
                            // 无效的统计类型
                            details = null;
                        }
                    }

                    if (details != null) {
                        // The handler's details map is changed in place to carry the rptType, so
                        // the client can tell which statistic each row holds.
                        details.put("rptType", rptType);
                        fieldStatInfo.put("details", details);
                        newRows.add(fieldStatInfo);
                    }
                });
            }

            return newRows;
        }
        
        /**
         * In the design env only the record with user id 0 is read. Otherwise the current user's
         * record is tried first and the user-0 record is the fallback. For example, if user 1001
         * has no record, the user-0 settings are returned. With no record at all, the result is an
         * empty list.
         */
        private  List<Map<String, Object>> getConfiguredStatInfo(String appId, String formId, String env) {
            long userId = RequestContext.get().getCurrUserId();
            QFilter[] designEnvFilters = ListConfigUtils.getQFilters(appId, formId, 0L);
            QFilter[] runtimeEnvFilters = ListConfigUtils.getQFilters(appId, formId, userId);
            
            DynamicObject dynObj;
            if (NoCodeEnvironmentEnum.DESIGN.getCode().equalsIgnoreCase(env)) {
                dynObj = BusinessDataServiceHelper.loadSingle("bos_nocode_statconfig", SELECTED_PROPERTIES, designEnvFilters);
            } else {
                dynObj = BusinessDataServiceHelper.loadSingle("bos_nocode_statconfig", SELECTED_PROPERTIES, runtimeEnvFilters);
                if (Objects.isNull(dynObj)) {
                    dynObj = BusinessDataServiceHelper.loadSingle("bos_nocode_statconfig", SELECTED_PROPERTIES, designEnvFilters);
                }
            }
            
            if (Objects.isNull(dynObj)) {
                return new ArrayList<>(0);
            }
            String statInfoStr = dynObj.getString(STAT_INFO);
            List<Map<String, Object>> maps = SerializationUtils.fromJsonStringToList(statInfoStr, Map.class);
            // The parsed list is passed to clearNoExistField together with the form id before it
            // is returned, so the entries are read only after that call.
            ListConfigUtils.clearNoExistField(formId, maps);
            return maps;
        }
    }

    /**
     * Saves the settings sent in each data item, loading or creating the matching record and
     * merging the new setting into its stored list.
     */
    private static class ListStatConfigServiceSaveImpl implements SaveRestApiService {
        @Override
        @SuppressWarnings("unchecked")
        public RestApiServiceData<RestApiSaveResult> execute(final RestApiSaveParam param) {
            long start = System.currentTimeMillis();

            RestApiSaveResult result = new RestApiSaveResult();
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);

            // Each item is saved with its own save call. If a later item throws, the earlier items
            // stay saved.
            for (Map<String, Object> map : param.getDataList()) {
                String appId = (String) map.get("appid");
                String formId = (String) map.get("formid");
                // env comes from the query string, so every item in one request uses the same user
                // id from getDBUserIdByEnv.
                String env = param.getRequest().getHttpQueryString().get("env");
                checkParam(appId, formId, env);
                long userId = ListConfigUtils.getDBUserIdByEnv(env);
                
                JSONArray statInfo = (JSONArray) map.get("statinfo");
                // A missing or empty statinfo array is rejected before any database access for
                // that item.
                if (CollectionUtils.isEmpty(statInfo)) {
                    throw new RestApiException("参数异常，请检查");
                }
                List<ListStatConfigBO> statRows = statInfo.toJavaList(ListStatConfigBO.class);

                QFilter[] qFilters = ListConfigUtils.getQFilters(appId, formId, userId);
                DynamicObject saveObj = BusinessDataServiceHelper.loadSingle("bos_nocode_statconfig", SELECTED_PROPERTIES, qFilters);
                // A new record gets its key columns and creator only when none exists; modifier
                // and modifydate are set on every save.
                if (Objects.isNull(saveObj)) {
                    saveObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_statconfig");
                    saveObj.set("appid", appId);
                    saveObj.set("formid", formId);
                    saveObj.set("userid", userId);
                    saveObj.set("creator", RequestContext.get().getCurrUserId());
                    saveObj.set("createdate", new Date());
                }
                saveObj.set(STAT_INFO, getStatRowStr(statRows, saveObj.getString(STAT_INFO)));
                saveObj.set("modifier", RequestContext.get().getCurrUserId());
                saveObj.set("modifydate", new Date());
                SaveServiceHelper.save(new DynamicObject[]{saveObj});
            }

            // The success count is the full list size, because any failing item throws before this
            // line.
            result.setSuccessCount(param.getDataList().size());

            long end = System.currentTimeMillis();

            return RestApiServiceData.ofTrue(response, start, end);
        }

        /**
         * With no stored settings, the request list is stored as-is, with no single-field or bean
         * validation. Otherwise, every stored entry for the request's field is replaced by its
         * first row, or only removed when rptType is "none". Example: stored [a:sum, b:count] with
         * request [b:avg] gives [a:sum, b:avg]; with request [b:none] it gives [a:sum].
         */
        private String getStatRowStr(List<ListStatConfigBO> statRows, String oldStatInfo) {
            if (StringUtils.isEmpty(oldStatInfo)) {
                return SerializationUtils.<List<ListStatConfigBO>>toJsonString(statRows);
            }

            // 入参应该是单个组件
            final Set<String> fieldNameSet = statRows.stream().map(ListStatConfigBO::getFieldName).collect(Collectors.toSet());
            // An empty request list gives an empty set and is rejected, and so are rows that name
            // two or more different fields.
            if (CollectionUtils.isEmpty(fieldNameSet) || fieldNameSet.size() > 1) {
                throw new RestApiException("参数异常，请检查");
            }

            checkStatRows(statRows);
            
            // Only the first row is kept, so further rows for the same field are discarded.
            ListStatConfigBO requestConfigBO = statRows.get(0);
            String fieldName = requestConfigBO.getFieldName();
            String rptType = requestConfigBO.getRptType();

            List<ListStatConfigBO> oldStatInfoList = SerializationUtils.fromJsonStringToList(oldStatInfo, ListStatConfigBO.class);
            oldStatInfoList.removeIf(e -> Objects.equals(fieldName, e.getFieldName()));
            
            // "none" serves as a delete: the field's old entry has already been removed and
            // nothing replaces it.
            if (!Objects.equals("none", rptType)) {
                oldStatInfoList.add(requestConfigBO);
            }

            return SerializationUtils.toJsonString(oldStatInfoList);
        }

        /**
         * Runs bean validation on the rows wrapped in ListStatValidateBO. Each violation's
         * property path and message are joined with no separator, in the set's iteration order,
         * into one exception message.
         */
        private void checkStatRows(List<ListStatConfigBO> statRows) {
        	Set<ConstraintViolation<ListStatValidateBO>> violations =  BeanValidator.validate(new ListStatValidateBO(statRows));
        	if (CollectionUtils.isNotEmpty(violations)) {
        		StringBuilder sb = new StringBuilder();
        		for (ConstraintViolation<ListStatValidateBO> violation : violations) {
					sb.append(String.format("%s%s", violation.getPropertyPath(), violation.getMessage()));
				}
        		throw new RestApiException(sb.toString());
        	}
        }
    }
}
