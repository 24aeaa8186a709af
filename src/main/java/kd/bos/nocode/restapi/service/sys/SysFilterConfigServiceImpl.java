/*
 * Serves list-filter REST requests for no-code forms by building filter strings from filter rows
 * and counting records per value of a field. handle dispatches on the parameter type, and then on
 * boolean query-string flags, to a nested query or save implementation that is created fresh for
 * each call. Filter rows travel as maps keyed by "fieldName" and "compareType" and are turned into
 * filter strings by ListFilterConfigUtils.buildFilter. Group counts come from GroupStatHandler,
 * which runs under QFilters combined with the caller's permission filters. Attachment fields are
 * addressed through the FBASEDATAID_NAME suffix. The only shared state is the static
 * ListSchemaService, which supplies a saved schema's filter rows.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeAttachmentUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeImageUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextAreaField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.ext.metadata.entity.filter.CompareGroupMapper;
import kd.bos.nocode.ext.metadata.entity.filter.CompareTypeDto;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.ListFilterRequestBO;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.handler.GroupStatHandler;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no per-request state; every request gets new nested service instances, so the static
 * fields are the only things shared between calls.
 */
public class SysFilterConfigServiceImpl {

    private static final Log log = LogFactory.getLog(SysFilterConfigServiceImpl.class);

    /**
     * Appended to an attachment field's name so that filter columns, filter items and grouping
     * point at the name of the referenced base data rather than at the attachment property itself.
     */
    public static final String FBASEDATAID_NAME = ".fbasedataid.name";

    /**
     * Created once when the class loads and shared by all requests; it returns a saved schema's
     * filter rows by numeric id when a request carries "schemaId".
     */
    public static final ListSchemaService LIST_SCHEMA_SERVICE = ListSchemaService.create();

    /**
     * Query params go to a new query implementation and save params go to handleSaveParam; any
     * other subtype raises RestApiException. The unchecked casts to RestApiServiceData<R> work
     * only if the caller picks an R that matches the branch taken.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        log.debug("请求参数：{}", param);
        if (param instanceof RestApiQueryParam) {
            SysFilterConfigServiceQueryImpl queryService = new SysFilterConfigServiceQueryImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiSaveParam) {
            return handleSaveParam((RestApiSaveParam) param);
        } else {
            throw new RestApiException("请求不支持");
        }
    }

    /**
     * Save-typed requests also carry two read operations. The "getEnumData" flag is checked first
     * and "getFilter" second; only when neither parses as true does the real save path run.
     * Boolean.parseBoolean returns false for a missing key, so "?getEnumData=true&getFilter=true"
     * yields enum data only.
     */
    private <R> RestApiServiceData<R> handleSaveParam(RestApiSaveParam param) {
        if (Boolean.parseBoolean(param.getRequest().getHttpQueryString().get("getEnumData"))) {
            SysFilterConfigServiceQueryImpl appServiceQuery = new SysFilterConfigServiceQueryImpl();
            return (RestApiServiceData<R>) appServiceQuery.getEnumData(param);
        }

        if (Boolean.parseBoolean(param.getRequest().getHttpQueryString().get("getFilter"))) {
            SysFilterConfigServiceQueryImpl appServiceQuery = new SysFilterConfigServiceQueryImpl();
            return (RestApiServiceData<R>) appServiceQuery.getFilter(param);
        }

        SysFilterConfigServiceSaveImpl appServiceSave = new SysFilterConfigServiceSaveImpl();
        return (RestApiServiceData<R>) appServiceSave.execute(param);
    }

    public static class SysFilterConfigServiceQueryImpl implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // The compare-type lookup ignores the rest of the request, including form id and
            // permissions.
            if (Boolean.parseBoolean(param.getRequest().getHttpQueryString().get("getCompareTypes"))) {
                return getCompareTypes();
            }

            ListFilterRequestBO requestBO = ListFilterRequestBO.build(param);

            // A non-blank header field sends the request down the column-header path, and the
            // form-level response below is skipped.
            if (existHeadField(requestBO)) {
                return getHeadFieldFilterInfo(requestBO, param);
            }

            long startTime = System.currentTimeMillis();

            MainEntityType dt = EntityMetadataCache.getDataEntityType(requestBO.getFormId());
            List<Map<String, Object>> filterColumns = ListFilterConfigUtils.getFilterColumns(dt);

            // 构建 用户配置的筛选器条件
            List<Map<String, Object>> configuredFilterItems = new ArrayList<>(0);
            // The item list starts empty, so "filters" holds buildFilter's output for no
            // configured rows. The same list instance is returned under "configuredFilterItems".
            String filterStr = ListFilterConfigUtils.buildFilter(configuredFilterItems, requestBO.getFormId());
            Map<String, Object> resultMap = new HashMap<>(3);
            resultMap.put("listFilterConfig", filterColumns);
            resultMap.put("filters", Lists.newArrayList(filterStr));
            resultMap.put("configuredFilterItems", configuredFilterItems);
            long endTime = System.currentTimeMillis();

            return RestApiServiceData.ofTrue(getQueryResponse(resultMap), startTime, endTime);
        }

        private RestApiServiceData<RestApiQueryResult> getCompareTypes() {
            long startTime = System.currentTimeMillis();
            Map<String, Object> compareTypes = CompareGroupMapper.getCompareTypesForQueryResult();
            // Adds keys in place, so the map returned by CompareGroupMapper must be mutable.
            addTypeForWf(compareTypes);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(compareTypes), startTime, endTime);
        }

        /**
         * wf的控件类型
         */
        private void addTypeForWf(Map<String, Object> compareTypes) {
            // Each value is the lower-cased simple class name of a field type, e.g. "text" becomes
            // "nocodetextfield"; "refbill" and "pk" map to the same type.
            compareTypes.put("text", NoCodeTextField.class.getSimpleName().toLowerCase());
            compareTypes.put("number", NoCodeDecimalField.class.getSimpleName().toLowerCase());
            compareTypes.put("date", NoCodeDateField.class.getSimpleName().toLowerCase());
            compareTypes.put("refbill", NoCodeMulRefBillField.class.getSimpleName().toLowerCase());
            compareTypes.put("user", NoCodeCreatorField.class.getSimpleName().toLowerCase());
            compareTypes.put("pk", NoCodeMulRefBillField.class.getSimpleName().toLowerCase());
            compareTypes.put("org", OrgField.class.getSimpleName().toLowerCase());
            compareTypes.put("combo", ComboField.class.getSimpleName().toLowerCase());
            compareTypes.put("image", NoCodeImageUploadField.class.getSimpleName().toLowerCase());
            compareTypes.put("attachment", NoCodeAttachmentUploadField.class.getSimpleName().toLowerCase());
            compareTypes.put("textarea", NoCodeTextAreaField.class.getSimpleName().toLowerCase());
        }

        private RestApiServiceData<RestApiQueryResult> getHeadFieldFilterInfo(ListFilterRequestBO requestBO, RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            String headField = requestBO.getHeadField();
            String formId = requestBO.getFormId();
            // Without view permission it returns the same three keys with empty values rather than
            // failing, so clients always see one response shape.
            if (!NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId)) {
                Map<String, Object> resultMap = new HashMap<>(4);
                resultMap.put("fieldFilterConfig", new HashMap<>(0));
                resultMap.put("configuredFilter", new HashMap<>(0));
                resultMap.put("groupInfo", new ArrayList<>(0));
                long endTime = System.currentTimeMillis();
                return RestApiServiceData.ofTrue(getQueryResponse(resultMap), startTime, endTime);
            }

            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            String schemaId = httpQueryString.get("schemaId");
            if (StringUtils.isNotEmpty(schemaId)) {
                // The schema's rows are written into the request data under "defaultFilterRows"
                // and read back out further down, so this must run before the data map is read. A
                // non-numeric schemaId throws NumberFormatException.
                List<Map<String, Object>> filterRows = LIST_SCHEMA_SERVICE.getFilterRows(Long.parseLong(schemaId));
                ((Map)param.getRequest().getData()).put("defaultFilterRows", filterRows);
            }
            MainEntityType dt = NcEntityTypeUtil.getDataEntityType(formId);
            IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, headField);
            Map<String, Object> filterColumn;
            // For attachments only the column lookup uses the suffixed name, and headField stays
            // unsuffixed; the suffix is added again wherever items are matched.
            if (property instanceof NoCodeAttachmentProp) {
                filterColumn = ListFilterConfigUtils.getFilterColumn(dt, headField + FBASEDATAID_NAME);
            } else if ("bos_adminorg".equalsIgnoreCase(NcEntityTypeUtil.getRealBillEntityNumber(formId))
                    && Objects.equals("parent", headField)) {
                // 行政组织的parent字段改按structure.viewparent.name筛选
                filterColumn = ListFilterConfigUtils.getFilterColumn(dt, "structure.viewparent.name");
                // headField is reassigned so that item matching and grouping below also use the
                // replacement path.
                headField = "structure.viewparent.name";
            } else {
                filterColumn = ListFilterConfigUtils.getFilterColumn(dt, headField);
            }
            // A field with no filter column gets the empty response shape instead of a partial
            // one.
            if (Objects.isNull(filterColumn)) {
                return returnEmptyFilterInfo(startTime);
            }

            // 列表头筛选去掉枚举等于操作
            List<CompareTypeDto> compareTypeDtoList = (List<CompareTypeDto>) filterColumn.get("compareTypes");
            // The column map from getFilterColumn is changed in place, so the header column offers
            // every compare type except ENUM_EQ.
            compareTypeDtoList = compareTypeDtoList.stream()
                    .filter(compareTypeDto -> !Objects.equals(CompareTypeEnum.ENUM_EQ.getId(), compareTypeDto.getId()))
                    .collect(Collectors.toList());
            filterColumn.put("compareTypes", compareTypeDtoList);

            // This path reads camel-case "filterRows" from the request data, while getEnumData and
            // getFilter read "filterrows".
            Map<String, Object> dataMap = (Map<String, Object>) param.getRequest().getData();
            // 用户传递的 筛选器条件
            List<Map<String, Object>> configuredFilterItems = (List<Map<String, Object>>) dataMap.getOrDefault("filterRows", new ArrayList<>(0));
            List<Map<String, Object>> defaultFilterRows = (List<Map<String, Object>>) dataMap.getOrDefault("defaultFilterRows", new ArrayList<>(0));
            // The copy is needed because headField may be reassigned above, so it is not
            // effectively final and cannot be used inside the lambdas.
            String tempHeadField = headField;
            List<Map<String, Object>> headFieldConfiguredFilterItems;
            // Keeps only the items on this column, using the same suffixed name for attachments
            // that the column lookup used, so the header shows just its own conditions.
            if (property instanceof NoCodeAttachmentProp) {
                // 只取与列表头字段相关的筛选条件
                headFieldConfiguredFilterItems = configuredFilterItems.stream()
                        .filter(item -> Objects.equals(item.get("fieldName"), tempHeadField + FBASEDATAID_NAME))
                        .collect(Collectors.toList());
            } else {
                headFieldConfiguredFilterItems = configuredFilterItems.stream()
                        .filter(item -> Objects.equals(item.get("fieldName"), tempHeadField))
                        .collect(Collectors.toList());
            }

            Map<String, Object> configuredFilterMap = new HashMap<>(2);
            configuredFilterMap.put("items", headFieldConfiguredFilterItems);
            // This flag empties both the returned items and the list used for counting, so group
            // counts then reflect only default rows, search text and permissions.
            if (Boolean.parseBoolean(httpQueryString.get("ignoreConfiguredFilters"))) {
                configuredFilterMap.put("items", new ArrayList<>(0));
                configuredFilterItems = new ArrayList<>(0);
            }

            // Counts use all configured items, not just this column's, so other columns'
            // conditions still narrow the groups; only this field's ENUM_EQ rows are dropped
            // inside getGroupInfo.
            List<Map<String, Object>> groupInfo = getGroupInfo(headField, requestBO, configuredFilterItems, defaultFilterRows);
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("fieldFilterConfig", filterColumn);
            resultMap.put("configuredFilter", configuredFilterMap);
            resultMap.put("groupInfo", groupInfo);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(resultMap), startTime, endTime);
        }

        @NotNull
        private RestApiServiceData<RestApiQueryResult> returnEmptyFilterInfo(long startTime) {
            Map<String, Object> resultMap = new HashMap<>(3);
            resultMap.put("fieldFilterConfig", new HashMap<>(0));
            resultMap.put("configuredFilter", new HashMap<>(0));
            resultMap.put("groupInfo", new ArrayList<>(0));
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(resultMap), startTime, endTime);
        }

        /**
         * 获取不是 当前字段的枚举配置条件的筛选项
         * 如：如果要对列表头FlexOrigin字段分组统计，则先将配置的筛选项中，针对当前字段的枚举操作筛选项去除。其他的枚举操作的筛选项不处理
         * 因为 某个字段只能配置一项枚举操作的筛选规则
         */
        private List<Map<String, Object>> getFilterItemsWithoutEnumOp(List<Map<String, Object>> configuredFilterItems, String headField, String formId) {
            // 获取当前应用实体
            MainEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
            // Looks the name up as a top-level property; for an attachment, the suffix is added so
            // the comparison matches the names that the items carry.
            DynamicProperty property = dt.getProperty(headField);
            if (property instanceof NoCodeAttachmentProp) {
                headField += FBASEDATAID_NAME;
            }
            // A fresh list, so when getGroupInfo appends the default rows to the result, the
            // caller's configured list is left as it was.
            List<Map<String, Object>> filterItemsWithoutEnumOp = new ArrayList<>(configuredFilterItems.size());
            for (Map<String, Object> row : configuredFilterItems) {
                String fieldName = (String) row.get("fieldName");
                String compareType = (String) row.get("compareType");
                // Only rows that match both the field and ENUM_EQ are skipped. With headField "a",
                // the rows {a, ENUM_EQ}, {a, other} and {b, ENUM_EQ} reduce to the last two, so
                // the field's own enum selection cannot hide the other values being counted.
                if (Objects.equals(fieldName, headField)
                        && Objects.equals(compareType, CompareTypeEnum.ENUM_EQ.getId())) {
                    continue;
                }
                filterItemsWithoutEnumOp.add(row);
            }
            return filterItemsWithoutEnumOp;
        }

        /**
         * Builds the filter from configured rows (minus this field's ENUM_EQ) plus default rows,
         * adds search text and permission filters, counts records per value of the field, and puts
         * a select-all row first.
         */
        private List<Map<String, Object>> getGroupInfo(String fieldName,
                                                       ListFilterRequestBO requestBO,
                                                       List<Map<String, Object>> configuredFilterItems,
                                                       List<Map<String, Object>> defaultFilterItems) {
            // A null or empty default list becomes a new empty list so that addAll below is always
            // valid.
            if (CollectionUtils.isEmpty(defaultFilterItems)) {
                defaultFilterItems = new ArrayList<>(0);
            }
            String formId = requestBO.getFormId();
            String parentFieldName = fieldName;
            String originName = null;
            // 字段名含'.'时，拆出主字段名和子属性名
            if (fieldName.contains(".")) {
                MainEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
                DynamicProperty property = (DynamicProperty) NcEntityTypeUtil.findProperty(dt, fieldName);
                if (property != null
                        && property.getParent() instanceof NoCodeBillEntityType) {
                    parentFieldName = fieldName.split("\\.")[0];
                    originName = fieldName.split("\\.")[1];
                }
            }
            // Enum removal is keyed on the top-level name, so for a split field the ENUM_EQ rows
            // on the parent field are the ones dropped.
            List<Map<String, Object>> filterItemsWithoutEnumOp = getFilterItemsWithoutEnumOp(configuredFilterItems, parentFieldName, formId);
            // 加上默认的筛选条件
            filterItemsWithoutEnumOp.addAll(defaultFilterItems);
            String filterStr = ListFilterConfigUtils.buildFilter(filterItemsWithoutEnumOp, formId);
            QFilter[] filters = FilterUtil.getQFilters(formId, filterStr, requestBO.getSearchText());
            // Permission filters are combined after the search text, so the counts include only
            // records the caller may see.
            filters = NoCodePermHelper.combinePermFilter(requestBO.getAppId(), formId, filters);
            Map<String, Object> groupStatInfo;
            if (StringUtils.isNotBlank(originName)) {
                groupStatInfo = new GroupStatHandler().handle(formId, parentFieldName + "." + originName, filters, null);
            } else {
                groupStatInfo = new GroupStatHandler().handle(formId, parentFieldName, filters, null);
            }
            // The GROUP entry is a list; addTypeProperty marks each entry before the select-all
            // row is inserted, so that row keeps its "all" type.
            List<Map<String, Object>> groupInfos = (List<Map<String, Object>>) groupStatInfo.get(ReportTypeEnum.GROUP.getCode());
            groupInfos.forEach(this::addTypeProperty);
            // Sums each entry's value.count, which must be stored as an Integer or the cast fails.
            // Counts 3, 5 and 0 give a select-all total of 8.
            int total = groupInfos.stream().map(e -> e.get("value")).mapToInt(e -> (Integer) ((Map<String, Object>) e).get("count")).sum();
            Map<String, Object> allSelectMap = StatMapUtils.getGroupMap("全选", "", "100", total);
            allSelectMap.put("type", "all");
            // 全选行放在第一行
            groupInfos.add(0, allSelectMap);
            return groupInfos;
        }

        private void addTypeProperty(Map<String, Object> info) {
            // A null or empty fieldValue marks the group "empty", and any other text marks it
            // "normal". A non-String value throws ClassCastException.
            if (StringUtils.isEmpty((String) info.get("fieldValue"))) {
                info.put("type", "empty");
            } else {
                info.put("type", "normal");
            }
        }

        private List<Map<String, Object>> getConfigInfoByEnv(ListFilterRequestBO requestBO, NoCodeEnvironmentEnum envEnum) {
            // Loads at most one bos_nocode_filterconfig record that matches the environment filter
            // and returns its "filterrows" JSON parsed into maps, or an empty list when there is
            // no record.
            QFilter[] qFilters = ListConfigUtils.getQFilterByEnv(requestBO, envEnum.getCode());
            DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(
                    "bos_nocode_filterconfig",
                    "appid,formid,userid,filterrows,creator,createdate,modifier,modifydate",
                    qFilters);
            if (Objects.isNull(dynObj)) {
                return new ArrayList<>(0);
            }
            String filterRowsStr = dynObj.getString("filterrows");
            return SerializationUtils.fromJsonStringToList(filterRowsStr, Map.class);
        }

        /**
         * Wraps a single map as a one-row result and leaves the total count unset.
         */
        private RestApiResponse<RestApiQueryResult> getQueryResponse(Map<String, Object> resultMap) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(Lists.newArrayList(resultMap));
            return response;
        }

        /**
         * Uses the list as the rows and sets the total count to its size, e.g. the group list with
         * its select-all row included.
         */
        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            result.setTotalCount(rows.size());
            return response;
        }

        /**
         * 枚举类字段的分组统计
         */
        public RestApiServiceData<RestApiQueryResult> getEnumData(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            String enumField = httpQueryString.get("enumField");
            ListFilterRequestBO requestBO = new ListFilterRequestBO();
            // App and form come from the first data row, so an empty data list throws
            // IndexOutOfBoundsException; that row also receives any schema filter rows.
            Map<String, Object> dataMap = param.getDataList().get(0);
            String appId = (String) dataMap.get("appid");
            String formId = (String) dataMap.get("formid");
            requestBO.setAppId(appId);
            requestBO.setFormId(formId);
            // Without view permission the result is zero rows rather than an error.
            if (!NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId)) {
                long endTime = System.currentTimeMillis();
                return RestApiServiceData.ofTrue(getQueryResponse(new ArrayList<>(0)), startTime, endTime);
            }

            String schemaId = httpQueryString.get("schemaId");
            if (StringUtils.isNotEmpty(schemaId)) {
                List<Map<String, Object>> filterRows = LIST_SCHEMA_SERVICE.getFilterRows(Long.parseLong(schemaId));
                dataMap.put("defaultFilterRows", filterRows);
            }

            List<Map<String, Object>> filterRows = (List<Map<String, Object>>) dataMap.getOrDefault("filterrows", new ArrayList<>(0));
            List<Map<String, Object>> defaultFilterRows = (List<Map<String, Object>>) dataMap.getOrDefault("defaultFilterRows", new ArrayList<>(0));
            // A missing "enumField" reaches getGroupInfo as null and fails there with
            // NullPointerException.
            List<Map<String, Object>> groupInfo = getGroupInfo(enumField, requestBO, filterRows, defaultFilterRows);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(groupInfo), startTime, endTime);
        }

        /**
         * 获取筛选器条件
         */
        public RestApiServiceData<RestApiQueryResult> getFilter(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            // Only the first data row is used; its "filterrows" are turned into a single filter
            // string returned as one row under "filter".
            Map<String, Object> dataMap = param.getDataList().get(0);
            String formId = (String) dataMap.get("formid");
            List<Map<String, Object>> filterRows = (List<Map<String, Object>>) dataMap.getOrDefault("filterrows", new ArrayList<>(0));
            String filter = ListFilterConfigUtils.buildFilter(filterRows, formId);
            Map<String, Object> filterMap = new HashMap<>(1);
            filterMap.put("filter", filter);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(Lists.newArrayList(filterMap)), startTime, endTime);
        }
    }

    /**
     * @see SaveRestApiService
     */
    public static class SysFilterConfigServiceSaveImpl implements SaveRestApiService {

        /**
         * 根据筛选条件构建过滤字符串
         */
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            // 设置查询参数
            ListFilterRequestBO requestBO = ListFilterRequestBO.build(param);
            // rebuild changes requestBO in place, so its return value is not needed here.
            rebuild(requestBO);
            long startTime = System.currentTimeMillis();
            List<String> filters = new ArrayList<>(1);
            // Each data row produces at most one filter string. The permission arguments do not
            // depend on the row, and any exception from the check skips that row silently.
            for (Map<String, Object> map : param.getDataList()) {
                try {
                    NoCodePermHelper.verifyFuncPermPassTemp(FuncPermItemEnum.view, requestBO.getAppId(), requestBO.getFormId());
                } catch (Exception e) {
                    // 无查看权限时跳过
                    continue;
                }

                // A missing "filterrows" entry counts as no conditions, so buildFilter still runs
                // and yields a string for that row.
                List<Map<String, Object>> currentFilterRows = (List<Map<String, Object>>) map.get("filterrows");
                if (Objects.isNull(currentFilterRows)) {
                    currentFilterRows = new ArrayList<>(0);
                }

                // 处理筛选项
                List<Map<String, Object>> filterRows = buildFilterRows(currentFilterRows);

                String filterStr = ListFilterConfigUtils.buildFilter(filterRows, requestBO.getFormId());
                log.debug("build filter str: {}", filterStr);
                // 纳入新的筛选器
                filters.add(filterStr);
            }
            long endTime = System.currentTimeMillis();
            // successCount is the number of data rows received, not the number of filter strings
            // in the list.
            RestApiResponse<RestApiSaveResult> response = getSaveResponse(filters, param.getDataList().size());
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * For head and group fields that resolve to an AttachmentProp, the suffix is appended, so
         * "file1" becomes "file1.fbasedataid.name"; empty fields are left alone.
         */
        private ListFilterRequestBO rebuild(ListFilterRequestBO requestBO) {
            String headField = requestBO.getHeadField();
            String groupField = requestBO.getGroupField();
            String formId = requestBO.getFormId();
            MainEntityType dt = NcEntityTypeUtil.getDataEntityType(formId);
            if (StringUtils.isNotEmpty(headField)) {
                IDataEntityProperty headFieldProperty = NcEntityTypeUtil.findProperty(dt, headField);
                if (headFieldProperty instanceof AttachmentProp) {
                    requestBO.setHeadField(requestBO.getHeadField() + FBASEDATAID_NAME);
                }
            }

            if (StringUtils.isNotEmpty(groupField)) {
                IDataEntityProperty groupFieldProperty = NcEntityTypeUtil.findProperty(dt, groupField);
                if (groupFieldProperty instanceof AttachmentProp) {
                    requestBO.setGroupField(requestBO.getGroupField() + FBASEDATAID_NAME);
                }
            }
            return requestBO;
        }

        /**
         * 处理筛选器条件
         *
         * @param currentFilterRows 用户当前添加的筛选器条件
         */
        private List<Map<String, Object>> buildFilterRows(List<Map<String, Object>> currentFilterRows) {
            // Returns the same list it receives, after validation; the rows themselves are not
            // changed.
            List<Map<String, Object>> resultFilterRows = currentFilterRows;
            checkFieldEnumOp(resultFilterRows);
            return resultFilterRows;
        }

        /**
         * 保证一个字段只能有一个枚举类的操作
         */
        private void checkFieldEnumOp(List<Map<String, Object>> resultFilterRows) {
            // Counts ENUM_EQ rows per field name: two ENUM_EQ rows on "f" give a count of 2 and an
            // exception naming f. An ENUM_EQ row with a null fieldName makes groupingBy throw
            // NullPointerException.
            Map<String, Long> fieldCountMap = resultFilterRows.stream()
                    .filter(row -> Objects.equals(row.get("compareType"), CompareTypeEnum.ENUM_EQ.getId()))
                    .collect(Collectors.groupingBy(row -> (String) row.get("fieldName"), Collectors.counting()));
            fieldCountMap.forEach((field, count) -> {
                if (count > 1) {
                    throw new RestApiException(String.format("字段%s配置了多个枚举操作", field));
                }
            });
        }

        private RestApiResponse<RestApiSaveResult> getSaveResponse(List<String> filters, int size) {
            RestApiSaveResult result = new RestApiSaveResult();
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);
            // Writes into the map returned by getExtra, so a new RestApiSaveResult must already
            // hold a mutable extra map.
            result.getExtra().put("filters", filters);
            result.setSuccessCount(size);
            return response;
        }

    }

    public static boolean existHeadField(ListFilterRequestBO requestBO) {
        // A null, empty or whitespace-only header field counts as absent.
        return StringUtils.isNotBlank(requestBO.getHeadField());
    }
}
