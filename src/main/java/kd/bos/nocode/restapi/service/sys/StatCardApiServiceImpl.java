/*
 * Serves REST requests for the statistic cards of a no-code form's list. `handle` sends save,
 * query and delete params to three inner service classes, which share this instance's Qing
 * analysis proxy and card repository. A query returns the displayed cards of the user's active
 * list schema unless a flag in the query string selects one of these instead: Qing card params,
 * Qing filter params, a cached map, or the candidate dimension and measure fields. A save stores
 * the card through the proxy and the repository, then evicts the list-schema cache entry; sort
 * replaces the stored card config list; cache stores a map under a per-user key. A delete removes
 * each card from Qing analysis first, and then removes the cards that succeeded there from the
 * repository.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.cache.NoCodeCacheHelper;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.ext.property.NoCodeGraphicDisplayProp;
import kd.bos.nocode.ext.property.NoCodeRichTextProp;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.qing.QingProxyService;
import kd.bos.nocode.restapi.service.qing.StatCardRepository;
import kd.bos.nocode.restapi.service.qing.impl.QingProxyServiceImpl;
import kd.bos.nocode.restapi.service.qing.impl.StatCardRepositoryImpl;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds the two collaborators shared by the inner services. The inner classes are non-static, so
 * they can only be created through an instance of this class, which is what handle does.
 */
public class StatCardApiServiceImpl {

    private static final Log log = LogFactory.getLog(StatCardApiServiceImpl.class);

    public static final String ENV = "env";//运行、设计环境
    /**
     * These keys are read from the query string or request data and are also set as field names on
     * the bos_nocode_stat_card entity.
     */
    public static final String CARD_ID = "cardId";
    public static final String APP_ID = "appId";
    public static final String FORM_ID = "formId";
    public static final String USER_ID = "userId";
    public static final String CONFIG = "config";

    /**
     * Cache keys are this prefix, then the user id, then "/", then a generated long id. For user
     * 42 every key starts with "nc/statCard/42/", and the cacheId lookup checks that prefix.
     */
    public static final String CACHE_PREFIX = "nc/statCard/";

    //排序
    public static final String SORT = "sort";
    //保存缓存数据
    public static final String CACHE = "cache";
    /**
     * Thrown when required input is missing: a blank id, an empty save data list or an empty
     * cardIds list.
     */
    public static final String ARGS_EXCEPTION = "参数异常";


    //过滤方案
    private static final String FILTERS = "filters";
    //轻分析参数
    private static final String QING_CARD_PARAMS = "qingCardParams";
    //度量
    private static final String MEASURES = "measures";
    //字段Id
    private static final String FIELD_ID = "fieldId";
    //维度
    private static final String DIMENSIONS = "dimensions";

    /**
     * Every Qing analysis call from the inner services goes through this proxy: fetching card and
     * filter params, saving cards and deleting cards.
     */
    private final QingProxyService qingProxyService;

    /**
     * Reads and writes the stored card records: listing them by schema, saving, sorting and
     * deleting.
     */
    private final StatCardRepository statCardRepository;

    /**
     * The no-arg constructor wires the default Qing proxy and repository implementations.
     */
    public StatCardApiServiceImpl() {
        this.qingProxyService = new QingProxyServiceImpl();
        this.statCardRepository = new StatCardRepositoryImpl();
    }

    /**
     * Lets the caller supply both collaborators; every inner service created by handle then uses
     * these instances.
     */
    public StatCardApiServiceImpl(QingProxyService qingProxyService,
                                  StatCardRepository statCardRepository) {
        this.qingProxyService = qingProxyService;
        this.statCardRepository = statCardRepository;
    }

    /**
     * Picks a service by the runtime type of param and casts its result to the caller's R without
     * checking. Save params are split by the query-string flags "sort" and "cache", and sort is
     * tested first, so sort=true&cache=true sorts. Boolean.parseBoolean treats only "true" (any
     * case) as set, so a missing or null flag falls through to a normal save.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            StatCardServiceSaveImpl saveService = new StatCardServiceSaveImpl();
            if (Boolean.parseBoolean((String) param.getRequest().getHttpQueryString().get(SORT))) {
                return (RestApiServiceData<R>) saveService.sort((RestApiSaveParam) param);
            } else if (Boolean.parseBoolean((String) param.getRequest().getHttpQueryString().get(CACHE))) {
                return (RestApiServiceData<R>) saveService.cacheParam((RestApiSaveParam) param);
            }
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            StatCardServiceQueryImpl queryService = new StatCardServiceQueryImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            StatCardServiceDeleteImpl deleteService = new StatCardServiceDeleteImpl();
            return (RestApiServiceData<R>) deleteService.execute((RestApiDeleteParam) param);
        }
        // Any param that is not a save, query or delete param is rejected.
        throw new RestApiException(ResManager.LoadKDString("请求不支持", "StatCardServiceImpl_1"));
    }

    /**
     * Removes the field built from formId, userId and schemaId from the form's "list/schema" cache
     * hash. It runs after a card save so that this user's cached schema config for the active
     * schema is dropped.
     */
    private void clearSchemaConfigCache(long userId, String formId, long schemaId) {
        String listSchemaKey = NoCodeCacheHelper.getCacheKey("list/schema", formId);
        String cacheField = NoCodeCacheHelper.getCacheKey(formId, userId + "", schemaId + "");
        NoCodeCacheService.getInstance().remove(listSchemaKey, cacheField);
    }


    /**
     * Handles card reads. The plain path lists the cards of the current user's active schema, and
     * flag parameters in the query string select the other lookups.
     */
    public class StatCardServiceQueryImpl implements QueryRestApiService {

        /**
         * Hides the outer FORM_ID inside this class; both hold the same "formId" key.
         */
        public static final String FORM_ID = "formId";

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            if (isGetQingCardParams(param)) {
                return getQingCardParams(param, startTime);
            }
            if (isGetQingCardFilterParams(param)) {
                return getQingCardFilterParams(param, startTime);
            }
            if (isGetCacheParam(param)) {
                return getCacheParam(param, startTime);
            }
            if (isGetStatField(param)) {
                return getStatField(param, startTime);
            }

            String formId = (String) param.getRequest().getHttpQueryString().get(FORM_ID);
            long userId = RequestContext.get().getCurrUserId();
            // Each user can have a different active list schema for a form, so cards are loaded
            // for the schema active for this user.
            long activeSchemaId = StatCardRepositoryImpl.LIST_SCHEMA_SERVICE.getActiveSchemaId(userId, formId);
            List<Map<String, Object>> statCards = statCardRepository.getStatCards(activeSchemaId);
            // Only cards whose "display" value is true are returned. Hidden cards stay stored but
            // are left out of the list.
            statCards = statCards.stream().filter(e -> (Boolean) e.get("display")).collect(Collectors.toList());
            return getQueryResponse(statCards, startTime);
        }

        /**
         * Wraps rows in a query result whose totalCount equals rows.size(), and times the request
         * from startTime to now.
         */
        private RestApiServiceData<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows, long startTime) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            result.setTotalCount(rows.size());
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Answers with exactly one row holding two lists, "dimensionsField" and "measuresField",
         * built from the form's direct fields.
         */
        private RestApiServiceData<RestApiQueryResult> getStatField(RestApiQueryParam param, long startTime) {
            String formId = (String) param.getRequest().getHttpQueryString().get(FORM_ID);
            Map<String, IDataEntityProperty> directFields = ListConfigUtils.getDirectFields(formId);
            MetadataDao.getAppIdByFormId(formId);
            //过滤无查看权限的字段
            Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formId);
            // Fields the user may not view are removed before classification, so they appear in
            // neither list.
            for (String field : hides) {
                directFields.remove(field);
            }

            List<Map<String, Object>> dimensionsField = getDimensionsField(directFields);
            List<Map<String, Object>> measuresField = getMeasuresField(directFields);

            // The list is sized by the field count, yet it only ever gets the single combined map.
            List<Map<String, Object>> rows = new ArrayList<>(directFields.size());
            Map<String, Object> map = new HashMap<>(2);
            map.put("dimensionsField", dimensionsField);
            map.put("measuresField", measuresField);
            rows.add(map);
            return getQueryResponse(rows, startTime);
        }

        /**
         * Each entry has number (the field key), name (the localized display name) and type from
         * getStatCardFieldType.
         */
        private List<Map<String, Object>> getDimensionsField(Map<String,
                IDataEntityProperty> directFields) {

            List<Map<String, Object>> dimensionsField = new ArrayList<>(directFields.size());
            directFields.forEach((key, value) -> {
                // canDimension delegates to canMeasure, so the dimension and measure lists always
                // contain the same fields.
                if (canDimension(value)) {
                    Map<String, Object> map = new HashMap<>(3);
                    map.put("number", key);
                    map.put("name", value.getDisplayName().getLocaleValue());
                    map.put("type", getStatCardFieldType(value));
                    dimensionsField.add(map);
                }
            });
            return dimensionsField;
        }

        private List<Map<String, Object>> getMeasuresField(Map<String,
                IDataEntityProperty> directFields) {
            List<Map<String, Object>> measuresField = new ArrayList<>(directFields.size());
            directFields.forEach((key, value) -> {
                if (canMeasure(value)) {
                    Map<String, Object> map = new HashMap<>(3);
                    map.put("number", key);
                    map.put("name", value.getDisplayName().getLocaleValue());
                    map.put("type", getStatCardFieldType(value));
                    measuresField.add(map);
                }
            });
            return measuresField;
        }

        /**
         * Maps a property to the type tag the card UI receives: a DecimalProp gives "decimal", a
         * DateTimeProp gives "datetime", and any other property gives "general".
         */
        private String getStatCardFieldType(IDataEntityProperty property) {
            if (property instanceof DecimalProp) {
                return "decimal";
            }
            if (property instanceof DateTimeProp) {
                return "datetime";
            }
            return "general";
        }

        private boolean canDimension(IDataEntityProperty value) {
            return canMeasure(value);
        }

        private boolean canMeasure(IDataEntityProperty value) {
            return !canNotMeasure(value);
        }

        /**
         * Picture, attachment, entry, rich-text and graphic-display properties cannot be
         * aggregated, so they are excluded from both lists.
         */
        private boolean canNotMeasure(IDataEntityProperty value) {
            return value instanceof PictureProp ||
                    value instanceof AttachmentProp ||
                    value instanceof EntryProp ||
                    value instanceof NoCodeRichTextProp ||
                    value instanceof NoCodeGraphicDisplayProp;
        }


        private List<Map<String, Object>> getInitRuntimeConfig(RestApiQueryParam param, String selectProperties) {
            List<Map<String, Object>> rows = new ArrayList<>(10);
            QFilter[] filters = getQFilters(param, NoCodeEnvironmentEnum.DESIGN);
            DynamicObject dynObj = BusinessDataServiceHelper.loadSingle("bos_nocode_stat_card", selectProperties, filters);
            if (Objects.isNull(dynObj)) {
                return rows;
            }
            dynObj = copyToRuntime(dynObj);
            String config = dynObj.getString(CONFIG);
            if (StringUtils.isNotBlank(config)) {
                rows = SerializationUtils.fromJsonStringToList(config, Map.class);
            }
            return rows;
        }

        private boolean existRuntimeConfig(RestApiQueryParam param) {
            QFilter[] filters = getQFilters(param, NoCodeEnvironmentEnum.RUNTIME);
            return ORM.create().exists("bos_nocode_stat_card", filters);
        }

        private List<Map<String, Object>> mergeRows(List<Map<String, Object>> designRows,
                                                    List<Map<String, Object>> runtimeRows) {

            List<Map<String, Object>> rows = new ArrayList<>(10);

            // 先按运行时卡片顺序合并，再补充运行时不存在的设计时卡片
            Map<String, Map<String, Object>> designCardId2Row = designRows.stream()
                    .collect(Collectors.toMap(e -> (String) e.get(CARD_ID), Function.identity()));
            Map<String, Map<String, Object>> runtimeCardId2Row = runtimeRows.stream()
                    .collect(Collectors.toMap(e -> (String) e.get(CARD_ID), Function.identity()));
            Set<String> runtimeCardIds = runtimeCardId2Row.keySet();
            for (Map<String, Object> runtimeRow : runtimeRows) {
                String cardId = (String) runtimeRow.get(CARD_ID);
                if (isDesignCard(runtimeRow)) {
                    Map<String, Object> designRow = designCardId2Row.get(cardId);
                    if (Objects.nonNull(designRow)) {
                        rows.add(designRow);
                    }
                } else {
                    rows.add(runtimeRow);
                }
            }
            for (Map<String, Object> designRow : designRows) {
                String cardId = (String) designRow.get(CARD_ID);
                if (!runtimeCardIds.contains(cardId)) {
                    rows.add(designRow);
                }
            }
            return rows;
        }

        private boolean isDesignCard(Map<String, Object> runtimeRow) {
            return false;
        }

        private DynamicObject copyToRuntime(DynamicObject dynObj) {
            DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_stat_card");
            newDynObj.set(APP_ID, dynObj.get(APP_ID));
            newDynObj.set(FORM_ID, dynObj.get(FORM_ID));
            newDynObj.set(USER_ID, RequestContext.get().getCurrUserId());
            newDynObj.set(CONFIG, dynObj.get(CONFIG));
            SaveServiceHelper.save(new DynamicObject[]{newDynObj});
            return newDynObj;
        }


        private QFilter[] getQFilters(RestApiQueryParam param, NoCodeEnvironmentEnum env) {
            Pair<Boolean, QFilter[]> filterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = filterPair.getValue();
            List<QFilter> filterList = Lists.newArrayList(filters);
            long userId = ListConfigUtils.getDBUserIdByEnv(NoCodeEnvironmentEnum.RUNTIME);
            filterList.add(new QFilter(USER_ID, "=", userId));
            if (param.getRequest().getHttpQueryString().containsKey(APP_ID) && filters.length == 0) {
                filterList.add(new QFilter(APP_ID, "=", param.getRequest().getHttpQueryString().get(APP_ID)));
            }
            if (param.getRequest().getHttpQueryString().containsKey(FORM_ID) && filters.length == 0) {
                filterList.add(new QFilter(FORM_ID, "=", param.getRequest().getHttpQueryString().get(FORM_ID)));
            }
            return filterList.toArray(new QFilter[0]);
        }

        /**
         * A non-blank cacheId selects the cache read. Whitespace only counts as blank.
         */
        private boolean isGetCacheParam(RestApiQueryParam param) {
            String cacheId = (String) param.getRequest().getHttpQueryString().get("cacheId");
            return StringUtils.isNotBlank(cacheId);
        }

        /**
         * As with the other flags below, only the string "true" (any case) turns the lookup on.
         */
        private boolean isGetQingCardFilterParams(RestApiQueryParam param) {
            String getQingCardFilterParams = (String) param.getRequest().getHttpQueryString().get("getQingCardFilterParams");
            return Boolean.parseBoolean(getQingCardFilterParams);
        }

        private boolean isGetQingCardParams(RestApiQueryParam param) {
            String getQingCardParams = (String) param.getRequest().getHttpQueryString().get("getQingCardParams");
            return Boolean.parseBoolean(getQingCardParams);
        }

        private boolean isGetStatField(RestApiQueryParam param) {
            String getQingCardParams = (String) param.getRequest().getHttpQueryString().get("getStatField");
            return Boolean.parseBoolean(getQingCardParams);
        }

        /**
         * Always returns one row. It holds the cached map, or an empty map when nothing is found
         * or the key is rejected.
         */
        private RestApiServiceData<RestApiQueryResult> getCacheParam(RestApiQueryParam param, long startTime) {
            String cacheId = (String) param.getRequest().getHttpQueryString().get("cacheId");
            String userCachePrefix = CACHE_PREFIX + RequestContext.get().getCurrUserId() + "/";
            // Only keys under the current user's prefix are read. For example, user 42 asking for
            // "nc/statCard/7/123" gets an empty map and the cache is not queried.
            String dataMapStr = cacheId.startsWith(userCachePrefix) ? NoCodeCacheService.getInstance().get(cacheId) : null;
            Map<String, Object> dataMap;
            if (StringUtils.isEmpty(dataMapStr)) {
                dataMap = new HashMap<>(0);
            } else {
                dataMap = SerializationUtils.fromJsonString(dataMapStr, Map.class);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(dataMap);
            return getQueryResponse(rows, startTime);
        }

        /**
         * Requires a non-blank id. The params come from Qing analysis, and the formId inside them
         * is checked: the form must exist and the user needs view permission on it.
         */
        private RestApiServiceData<RestApiQueryResult> getQingCardParams(RestApiQueryParam param, long startTime) {
            String id = (String) param.getRequest().getHttpQueryString().get("id");
            if (StringUtils.isBlank(id)) {
                throw new RestApiException(ARGS_EXCEPTION);
            }
            Map<String, Object> allParams = qingProxyService.getQingCardParams(id);

            String formId = (String) allParams.get(FORM_ID);
            if (!FormMetadataUtils.existByFormNumber(formId)) {
                throw new RestApiException("表单不存在");
            }
            if (!NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId)) {
                throw new RestApiException("无表单权限");
            }
            // Pruning happens in place on the map from the proxy, and the pruned map is then
            // returned as the single row.
            clearInvalidParams(allParams, formId);

            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(allParams);
            return getQueryResponse(rows, startTime);
        }

        /**
         * 过滤掉无效条件、字段
         */
        private void clearInvalidParams(Map<String, Object> allParams, String formId) {
            // Each of the three lists is optional. Optional skips a missing filters list, a
            // missing qingCardParams map, or a map that lacks measures or dimensions. The lists
            // that are present are cleaned in place.
            Optional.ofNullable(allParams.get(FILTERS)).map(e -> (List) e).ifPresent(e ->
                    ListFilterConfigUtils.clearInvalidFilterRows(formId, e));
            Optional.ofNullable(allParams.get(QING_CARD_PARAMS)).map(e -> ((Map) e).get(MEASURES))
                    .map(e -> (List) e).ifPresent(e -> ListConfigUtils.clearNoExistField(formId, e, FIELD_ID));
            Optional.ofNullable(allParams.get(QING_CARD_PARAMS)).map(e -> ((Map) e).get(DIMENSIONS))
                    .map(e -> (List) e).ifPresent(e -> ListConfigUtils.clearNoExistField(formId, e, FIELD_ID));

        }

        /**
         * Requires a non-blank id and returns the proxy's filter params unchanged as a single row.
         * Unlike getQingCardParams, it does no form-existence or permission check.
         */
        private RestApiServiceData<RestApiQueryResult> getQingCardFilterParams(RestApiQueryParam param, long startTime) {
            String id = (String) param.getRequest().getHttpQueryString().get("id");
            if (StringUtils.isBlank(id)) {
                throw new RestApiException(ARGS_EXCEPTION);
            }
            Map<String, Object> cardFilterParams = qingProxyService.getQingCardFilterParams(id);
            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(cardFilterParams);
            return getQueryResponse(rows, startTime);
        }

    }

    /**
     * Handles card creates and updates, the sort request that rewrites the whole card order, and
     * caching a parameter map for a later read.
     */
    public class StatCardServiceSaveImpl implements SaveRestApiService {


        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            long userId = RequestContext.get().getCurrUserId();

            boolean isInsert = false;
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            try {
                Map<String, Object> dataMap = getDataMap(param);

                String formId = (String) dataMap.get(FORM_ID);
                // The statistic function permission is checked for the card's form before anything
                // is written.
                NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.statistic, formId);

                // The current user is stored as the card owner, as a string; the delete path
                // compares it with the user who asks.
                dataMap.put(USER_ID, userId + "");
                String cardId = (String) dataMap.get(CARD_ID);
                // A blank incoming cardId marks a new card. That decides which RestApiSaveResult
                // factory is used below.
                if (StringUtils.isBlank(cardId)) {
                    isInsert = true;
                }
                // When Qing card params are present, the id returned by the Qing proxy replaces
                // the incoming cardId. Without them, the incoming cardId is kept as is, even if it
                // is blank.
                if (dataMap.containsKey(QING_CARD_PARAMS)) {
                    cardId = qingProxyService.saveOrUpdateQingCard(dataMap);
                }
                dataMap.put(CARD_ID, cardId);

                statCardRepository.saveOrUpdateCard(dataMap);
                // The active schema is looked up after the save so that the matching cache field
                // is evicted.
                long schemaId = StatCardRepositoryImpl.LIST_SCHEMA_SERVICE.getActiveSchemaId(userId, formId);
                clearSchemaConfigCache(userId, formId, schemaId);
                apiSaveData.setId(cardId);
                apiSaveData.setBillStatus(true);
            } catch (RestApiException e) {
                log.debug(e.getMessage(), e);
                apiSaveData.setBillStatus(false);
                apiSaveData.addError(e);
            }
            List<RestApiSaveItemData> resultList = new ArrayList<>(1);
            resultList.add(apiSaveData);
            //保存成功时返回新增数据
            RestApiSaveResult apiSaveResult;
            // A new card uses the single-argument factory; an update passes null as the first
            // argument.
            if (isInsert) {
                apiSaveResult = RestApiSaveResult.of(resultList);
            } else {
                apiSaveResult = RestApiSaveResult.of(null, resultList);
            }

            long modelTimeCost = System.currentTimeMillis() - startTime;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);
            // The response is successful only if no RestApiException occurred; otherwise it
            // carries the DATA_INVALID status code.
            if (apiSaveData.isBillStatus()) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(),
                    "操作失败",
                    response,
                    modelTimeCost);
        }

        /**
         * Only element 0 of the data list is used and any further maps are ignored. A null or
         * empty list throws ARGS_EXCEPTION.
         */
        private Map<String, Object> getDataMap(RestApiSaveParam param) {
            List<Map<String, Object>> dataList = param.getDataList();
            if (CollectionUtils.isEmpty(dataList)) {
                throw new RestApiException(ARGS_EXCEPTION);
            }

            Map<String, Object> dataMap = dataList.get(0);
            return dataMap;
        }

        private boolean isDesignCard(Map<String, Object> dataMap) {
            String appId = (String) dataMap.get("cardPath");
            String formId = (String) dataMap.get(FORM_ID);
            String cardId = (String) dataMap.get(CARD_ID);
            long userId = 0L;
            QFilter[] qFilters = ListConfigUtils.getQFilters(appId, formId, userId);
            DynamicObject designObj = BusinessDataServiceHelper.loadSingle("bos_nocode_stat_card",
                    qFilters);
            if (Objects.nonNull(designObj)) {
                String config = designObj.getString(CONFIG);
                List<Map<String, Object>> configInfoList = SerializationUtils.fromJsonStringToList(config, Map.class);
                return configInfoList.stream().anyMatch(e -> Objects.equals(e.get(CARD_ID), cardId));
            }
            return false;
        }


        /**
         * Serializes the first data map to JSON and stores it under a new per-user key. The key is
         * returned as the item id, and a later query passes it back as cacheId to read the map.
         */
        private RestApiServiceData<RestApiSaveResult> cacheParam(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            Map<String, Object> dataMap = getDataMap(param);
            String dataMapStr = SerializationUtils.toJsonString(dataMap);
            // ID.genLongId gives each call its own key, so repeated cache calls by the same user
            // do not overwrite each other.
            String cacheKey = CACHE_PREFIX + RequestContext.get().getCurrUserId() + "/" + ID.genLongId();
            NoCodeCacheService.getInstance().put(cacheKey, dataMapStr);
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            apiSaveData.setBillStatus(true);
            apiSaveData.setId(cacheKey);
            List<RestApiSaveItemData> resultList = new ArrayList<>(1);
            resultList.add(apiSaveData);
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(resultList);
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);
            long modelTimeCost = System.currentTimeMillis() - startTime;
            return RestApiServiceData.ofTrue(response, modelTimeCost);
        }

        /**
         * Replaces the stored config with the whole request data list serialized as given, so the
         * order of the list becomes the card order. Cards left out of the list are removed from
         * the config.
         */
        public RestApiServiceData<RestApiSaveResult> sort(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();

            String appId = (String) param.getRequest().getHttpQueryString().get(APP_ID);
            String formId = (String) param.getRequest().getHttpQueryString().get(FORM_ID);
            long userId = RequestContext.get().getCurrUserId();
            DynamicObject statCard = statCardRepository.getStatCard(appId, formId, userId);
            // Sorting needs an existing card record for this app, form and user; without one the
            // request is rejected.
            if (Objects.isNull(statCard)) {
                throw new RestApiException("该表单没有配置统计卡片，无法排序");
            }
            statCard.set(CONFIG, SerializationUtils.toJsonString(param.getDataList()));
            statCardRepository.saveStatCard(statCard);

            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(new RestApiSaveResult());
            return RestApiServiceData.ofTrue(response, startTime, System.currentTimeMillis());
        }
    }

    /**
     * Deletes cards by id. Each card is checked and removed from Qing analysis separately, and
     * results are reported per card.
     */
    public class StatCardServiceDeleteImpl implements DeleteRestApiService {

        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            long startTime = System.currentTimeMillis();
            // The cardIds are read from the request body map; a missing key is treated as an empty
            // list and rejected.
            List<String> cardIds = (List<String>) ((Map<String, Object>) param.getRequest().getData())
                    .getOrDefault("cardIds", new ArrayList<>(0));
            if (CollectionUtils.isEmpty(cardIds)) {
                throw new RestApiException(ARGS_EXCEPTION);
            }
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(cardIds.size());
            long userId = RequestContext.get().getCurrUserId();
            List<String> canDeleteCardIds = new ArrayList<>(cardIds.size());
            // A card failing the creator check is recorded as failed and skipped, so Qing analysis
            // is never asked to delete it.
            for (String cardId : cardIds) {
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                data.setId(cardId);
                String errMsg = checkCardId(cardId, userId);
                if (StringUtils.isNotEmpty(errMsg)) {
                    data.getErrors().add(errMsg);
                    data.setBillStatus(false);
                    resultsData.add(data);
                    continue;
                }

                try {
                    List<String> deletedIds = qingProxyService.deleteQingCard(Lists.newArrayList(cardId));
                    // Success requires Qing analysis to report exactly one deleted id for the
                    // single id sent. An empty result marks the card as failed.
                    if (deletedIds.size() != 1) {
                        data.getErrors().add(String.format("轻分析删除卡片失败，cardId：%s", cardId));
                        data.setBillStatus(false);
                    } else {
                        data.setBillStatus(true);
                        canDeleteCardIds.add(cardId);
                    }
                } catch (Exception e) {
                    log.debug("删除卡片失败：{}，cardId: {}", e.getMessage(), cardId, e);
                    data.getErrors().add(e.getMessage());
                    data.setBillStatus(false);
                }
                resultsData.add(data);
            }
            // Only cards that Qing analysis deleted are removed from the repository, in one batch
            // after the loop.
            if (CollectionUtils.isNotEmpty(canDeleteCardIds)) {
                statCardRepository.deleteCards(canDeleteCardIds);
            }
            RestApiDeleteResult result = new RestApiDeleteResult();
            // For example, three ids where one fails the creator check and one fails in Qing
            // analysis give success 1, fail 2 and total 3.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setTotalCount(cardIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            long endTime = System.currentTimeMillis();
            // The overall status is true only when every card succeeded, even though partial
            // deletions have already been applied.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus),
                    response, endTime - startTime);
        }

        /**
         * Returns an empty string when the stored owner userId equals the current user, and an
         * error message otherwise; the caller treats any non-empty result as a failure.
         */
        private String checkCardId(String cardId, long currentUserId) {
            DynamicObject cardObj = statCardRepository.getByCardId(cardId);

            boolean isCreator = currentUserId == cardObj.getLong(USER_ID);
            if (!isCreator) {
                return "只有创建人能删除该卡片";
            }
            return "";
        }
    }

}
