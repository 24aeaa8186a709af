/*
 * Answers list-page configuration queries for a form on request paths containing
 * "/list_config/query". With a schemaId query parameter, it loads the saved list schema and reads
 * a per-user cached JSON copy of the built configuration. On a miss, it starts several tasks on
 * the shared pool, each writing its own keys into one concurrent map, then caches the result and
 * marks the schema active for the user. Without schemaId, it builds a default configuration from
 * the appid and formid parameters. Both paths end in getRestApiServiceData, which strips fields
 * the user may not view and wraps the single map as the response row.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.cache.NoCodeCacheHelper;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreateDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifierField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifyDateField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.qing.StatCardRepository;
import kd.bos.nocode.restapi.service.sys.ListStatConfigServiceImpl;
import kd.bos.nocode.restapi.service.sys.SysFilterConfigServiceImpl;
import kd.bos.nocode.restapi.service.sys.repository.ListPageRepository;
import kd.bos.nocode.restapi.service.sys.repository.impl.ListPageRepositoryImpl;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

public class ListConfigQueryImpl implements QueryRestApiService {
    private static final Log log = LogFactory.getLog(ListConfigQueryImpl.class);
    private static final String REGEX = "/list_config/query/?";
    private static final String FROM_REF_BILL = "fromrefbill";
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    private static final String BOS_NOCODE_LIST_CONFIG = "bos_nocode_list_config";
    public static final String NUMBER="number";
    public static final String INDEX="index";
    /**
     * One instance shared by all requests; used to load schema details and to record the activated
     * schema per user.
     */
    public static final ListSchemaService LIST_SCHEMA_SERVICE = ListSchemaService.create();
    public static final String FORM_ID="formId";
    public static final String APPID="appid";
    public static final String FORMID="formid";
    public static final String ORDER_INFO="orderInfo";
    public static final String PAGE_SIZE="pageSize";
    public static final String SCHEMA_ID="schemaId";
    public static final String FORM_NAME="formName";

    public static final String FILTER_ROWS = "filterRows";

    public static final String LIST_ITEMS = "listItems";

    /**
     * SCHEMA_TYPE, GANTT_CONFIG and GANTT_TIMEMODE name both the column read from the schema
     * record and the key written to the result map, so each value is passed on under the same
     * name.
     */
    public static final String SCHEMA_TYPE="schematype";

    public static final String GANTT_CONFIG="ganttconfig";

    public static final String GANTT_TIMEMODE="timemode";

    public static final String APP_ID="appId";

    public static final String HIDDEN="hidden";

    public static final String NAME="name";

    public static final String CONFIGURED_PAGE_SIZE="configuredPageSize";

    /**
     * Also read back from the cached JSON in getSchemaConfigFromCache, so the key written by
     * setConfiguredFilterRows and the one read there must stay equal.
     */
    public static final String CONFIGURED_FILTER_ITEMS="configuredFilterItems";

    public static final String FILTERS="filters";

    public static final String LIST_STAT_INFO="listStatInfo";

    public static final String ORDER_BY="orderBy";

    public static final String STAT_CARDS="statCards";
    /**
     * The only two per-item properties taken from a saved schema in setListItemConfig; every other
     * property of an item comes from the form's current metadata.
     */
    private static final String DISPLAY = "display";
    private static final String LOCKED = "locked";
    /**
     * Static, so shared by every instance. All async steps of getSchemaConfigFromDb, and the
     * getListStatInfo and getListFilterConfig helpers, run here; the request thread waits on them
     * with join.
     */
    protected static ExecutorService es = ThreadPools.newCachedExecutorService(
            "NoCode-ListConfigQueryImpl-Thread",3, 6);

    /**
     * Source of saved page-size records, read by getConfiguredPageSize for the user and, in the
     * runtime environment, for user id 0.
     */
    private final ListPageRepository listPageRepository = new ListPageRepositoryImpl();

    /**
     * Uses find() rather than a full match, so the pattern may occur anywhere in the path:
     * "/x/list_config/query/abc" matches as well as "/list_config/query".
     */
    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        // A schemaId wins over appid and formid. A non-numeric value such as "abc" makes
        // Long.parseLong throw NumberFormatException before any lookup. Passing TRUE also records
        // this schema as the user's active one.
        String schemaIdStr = (String) param.getRequest().getHttpQueryString().get(SCHEMA_ID);
        if(StringUtils.isNotEmpty(schemaIdStr)){
            long schemaId = Long.parseLong(schemaIdStr);
            return this.getListConfigBySchemaId(schemaId, Boolean.TRUE);
        }
        return getListConfigIfNotSchemaId(param);
    }

    /**
     * Builds the configuration for a form with no saved schema: current form fields as list items,
     * all filter columns, and empty stat info, filters, configured filter items and order info,
     * with an empty orderBy and a page size of 20. Both appid and formid must be non-empty or a
     * RestApiException is thrown.
     */
    @NotNull
    private RestApiServiceData<RestApiQueryResult> getListConfigIfNotSchemaId(RestApiQueryParam param) {
        long startTime = System.currentTimeMillis();
        String appId = (String) param.getRequest().getHttpQueryString().get(APPID);
        if (StringUtil.isEmpty(appId)) {
            throw new RestApiException("appid can not be null");
        }

        String formid = (String) param.getRequest().getHttpQueryString().get(FORMID);
        if (StringUtil.isEmpty(formid)) {
            throw new RestApiException("formid can not be null");
        }
        // For a comma-separated formid only the last part is used, e.g. "a,b,c" becomes "c"; a
        // value starting with a comma, such as ",c", has indexOf 0 and is kept whole.
        if(formid.indexOf(",")>0){
            String[] split = formid.split(",");
            formid = split[split.length-1];
        }
        List<Map<String, Object>> listItemConfig =ListConfigUtils.getListItemConfig(formid);
        // This tree is rebuilt in getRestApiServiceData from the permission-filtered items, so
        // here it only seeds the map.
        List<Map<String, Object>> listTreeConfig =ListConfigUtils.getListTreeConfig(formid,listItemConfig,false);

        // getRestApiServiceData calls removeIf on the listItemConfig and listFilterConfig values,
        // so both lists placed here must be mutable.
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put(LIST_STAT_INFO,new ArrayList<>(0));
        resultMap.put("listFilterConfig",ListFilterConfigUtils.getFilterColumns(EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formid))));
        resultMap.put(FILTERS,new ArrayList<>(0));
        resultMap.put("listItemConfig",listItemConfig);
        resultMap.put("listTreeConfig",listTreeConfig);
        resultMap.put(CONFIGURED_FILTER_ITEMS,new ArrayList<>(0));
        resultMap.put(FORM_NAME,this.getFormName(formid));
        resultMap.put(FORM_ID,formid);
        resultMap.put(APP_ID,appId);
        resultMap.put(ORDER_INFO,new ArrayList<>(0));
        resultMap.put(ORDER_BY,"");
        resultMap.put(CONFIGURED_PAGE_SIZE,20);
        return getRestApiServiceData(formid, resultMap,startTime);
    }

    /**
     * Loads the saved schema or throws a RestApiException if it is absent, then takes the
     * configuration from the per-user cache, building and caching it from the schema record on a
     * miss. With active set, the schema is recorded as the user's active one only after the
     * configuration has been obtained, so a failed lookup or build leaves the active schema
     * unchanged.
     */
    public RestApiServiceData<RestApiQueryResult> getListConfigBySchemaId(long schemaId, boolean active){
        long startTime = System.currentTimeMillis();

        Optional<DynamicObject> schemaDetailsOp = LIST_SCHEMA_SERVICE.getSchemaDetails(schemaId);
        DynamicObject schemaDetails = schemaDetailsOp
                .orElseThrow(() -> new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问"));
        // The user id is part of the cache field, so two users opening the same schema each get
        // their own cached entry.
        long userId = RequestContext.get().getCurrUserId();
        String formId = schemaDetails.getString("formId");
        Map<String, Object> resultMap = this.getSchemaConfigFromCache(formId, userId, schemaId);
        // A miss comes back as an empty map from getSchemaConfigFromCache; MapUtils.isEmpty also
        // treats null as a miss.
        if(MapUtils.isEmpty(resultMap)){
            log.debug("列表配置未命中缓存，schemaId={}", schemaId);
            resultMap = this.getSchemaConfigFromDb(schemaId, schemaDetails, formId);
            // The map is serialized here, before getRestApiServiceData removes hidden fields from
            // it, so the cached JSON keeps every field and permission filtering is applied again
            // on each request.
            this.saveSchemaConfigToCache(userId, formId, schemaId, resultMap);
        }
        if(active){
            LIST_SCHEMA_SERVICE.activate(userId,formId,schemaId);
        }
        return getRestApiServiceData(formId, resultMap,startTime);
    }


    /**
     * Removes from the item and filter lists every field in the user's no-view permission set,
     * rebuilds the tree config from the remaining items, and returns a response whose single row
     * is the result map. A date-range part is hidden with its base field: with "amount" hidden,
     * "amount_startdate" and "amount_enddate" are removed as well as "amount". The map is changed
     * in place, so the caller's map shows the filtering.
     */
    private RestApiServiceData<RestApiQueryResult> getRestApiServiceData(String formId, Map<String, Object> resultMap,long startTime) {
        List<Map<String, Object>> resultList = new ArrayList<>(2);
        Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formId);

        List<Map<String, Object>> listItemConfig = (List<Map<String, Object>>) resultMap.get("listItemConfig");
        // Each item needs a non-null "number" string here, since endsWith is called on it
        // directly.
        listItemConfig.removeIf(e -> {
            String field = (String) e.get(NUMBER);
            if (field.endsWith("_startdate")) {
                return hides.contains(field.replace("_startdate", ""));
            } else if (field.endsWith("_enddate")) {
                return hides.contains(field.replace("_enddate", ""));
            } else {
                return hides.contains(field);
            }

        });
        List<Map<String, Object>> listFilterConfig = (List<Map<String, Object>>) resultMap.get("listFilterConfig");
        // Filter columns are matched on "fieldName" instead of "number", with the same date-range
        // suffix handling.
        listFilterConfig.removeIf(e -> {
            String field = (String) e.get("fieldName");
            if (field.endsWith("_startdate")) {
                return hides.contains(field.replace("_startdate", ""));
            } else if (field.endsWith("_enddate")) {
                return hides.contains(field.replace("_enddate", ""));
            } else {
                return hides.contains(field);
            }

        });
        // Rebuilt after filtering so hidden fields do not reappear in the tree view.
        resultMap.put("listTreeConfig",ListConfigUtils.getListTreeConfig(formId,listItemConfig,false));
        resultList.add(resultMap);
        RestApiQueryResult result = new RestApiQueryResult();
        result.setRows(resultList);
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse();
        response.setData(result);
        // resultList holds only resultMap, so the total count is 1.
        result.setTotalCount(result.getRows().size());
        return RestApiServiceData.ofTrue(response, startTime, System.currentTimeMillis());
    }

    /**
     * Builds the configuration for one schema. Basic info is written synchronously, then six tasks
     * run on es: list items, filter columns, configured filter rows followed by stat info, order
     * info, stat cards and business buttons. Each task writes separate keys, which is why the map
     * is a ConcurrentHashMap; that map rejects null values, so every value put here must be
     * non-null.
     */
    private Map<String, Object> getSchemaConfigFromDb(long schemaId, DynamicObject schemaDetails, String formId) {
        Map<String, Object> resultMap = new ConcurrentHashMap<>(16);

        String appId = FormMetaUtil.getAppIdByFormId(formId);
        this.setBasicInfo(schemaDetails, formId, resultMap, appId);
        String listItems = schemaDetails.getString(LIST_ITEMS);
        // The default-schema flag decides whether form fields missing from the saved items are
        // shown or set to display false.
        CompletableFuture<Void> listItemConfigFuture = this.setListItemConfig(resultMap, formId, listItems, ListSchemaService.create().isDefaultSchema(schemaDetails));
        String filterRows = schemaDetails.getString(FILTER_ROWS);
        CompletableFuture<Void> listFilterConfigFuture = this.setListFilterConfig(resultMap, formId);
        // Stat info needs the filter string built from the configured filter rows, so it is
        // chained with thenAccept instead of started in parallel. It runs after that task, on the
        // thread that completes it, or on this one if the task has already finished.
        CompletableFuture<Void> setConfiguredFilterRowsFuture = this.setConfiguredFilterRows(resultMap, filterRows, formId)
                .thenAccept(filterStr -> {
                    ListStatConfigServiceImpl.ListStatConfigServiceQueryImpl listStatConfigServiceQuery = new ListStatConfigServiceImpl.ListStatConfigServiceQueryImpl();
                    List<Map<String, Object>> statInfo = listStatConfigServiceQuery.getStatInfo(appId, formId, filterStr, "");
                    resultMap.put(LIST_STAT_INFO, statInfo);
                });
        String orderInfo = schemaDetails.getString(ORDER_INFO);
        CompletableFuture<Void> setOrderInfoFuture = this.setOrderInfo(resultMap, orderInfo);
        CompletableFuture<Void> setStatCardsFuture = this.setStatCards(resultMap, schemaId);
        CompletableFuture<Void> setBizButtonsFuture = this.setBizButtons(resultMap, formId);
        resultMap.put(SCHEMA_TYPE,schemaDetails.getString(SCHEMA_TYPE));
        String ganttConfigStr = schemaDetails.getString(GANTT_CONFIG);
        // The gantt key is only written when the stored JSON is non-blank, so it is absent from
        // the map for schemas without one.
        if(StringUtils.isNotBlank(ganttConfigStr)){
            resultMap.put(GANTT_CONFIG,SerializationUtils.fromJsonString(ganttConfigStr, ArrayList.class));
        }
        resultMap.put(GANTT_TIMEMODE,schemaDetails.getString(GANTT_TIMEMODE));
        // Blocks until all six tasks finish; if any of them throws, join throws a
        // CompletionException and nothing is returned or cached.
        CompletableFuture.allOf(listItemConfigFuture, listFilterConfigFuture,
                setConfiguredFilterRowsFuture, setOrderInfoFuture, setStatCardsFuture,setBizButtonsFuture).join();
        return resultMap;
    }

    private CompletableFuture<Void> setBizButtons(Map<String, Object> resultMap, String formId) {
        return CompletableFuture.runAsync(() -> {
            List<Map<String, Object>> bizButtons = this.getBizButtons(formId);
            resultMap.put("bizButtons",bizButtons);
        },es);
    }

    /**
     * Keeps only buttons whose operation type equals "1", ignoring case, and turns each into a map
     * with key, name, icon, secondConfirm and controlLoading; an empty runtime list gives an empty
     * result.
     */
    private List<Map<String, Object>> getBizButtons(String formId) {
        List<NoCodeBizButtonAp> bizButtonsRuntimeMeta = FormMetadataUtils.getBizButtonsRuntimeMeta(formId);
        List<Map<String, Object>> buttonVos = new ArrayList<>(bizButtonsRuntimeMeta.size());

        for (NoCodeBizButtonAp bizButton : bizButtonsRuntimeMeta) {
            if(bizButton.getOperationType().equalsIgnoreCase("1")){
                Map<String,Object> buttonVo = new HashMap<>(3);
                buttonVo.put("key",bizButton.getKey());
                buttonVo.put("name",bizButton.getName().toString());
                buttonVo.put("icon",bizButton.getIcon());
                buttonVo.put("secondConfirm",bizButton.isSecondConfirm());
                buttonVo.put("controlLoading",bizButton.isControlLoading());
                buttonVos.add(buttonVo);
            }
        }
        return buttonVos;
    }

    /**
     * Runs before the async tasks start. The page size comes from the schema record, unlike the
     * fixed 20 of the default path.
     */
    private void setBasicInfo(DynamicObject schemaDetails, String formId, Map<String, Object> resultMap, String appId) {
        int pageSize = schemaDetails.getInt(PAGE_SIZE);
        resultMap.put(FORM_NAME, this.getFormName(formId));
        resultMap.put(FORM_ID, formId);
        resultMap.put(APP_ID, appId);
        resultMap.put(HIDDEN, schemaDetails.getString(HIDDEN));
        resultMap.put(NAME, schemaDetails.getString(NAME));
        resultMap.put(CONFIGURED_PAGE_SIZE, pageSize);
    }

    /**
     * All users' cached configurations for one form share the key built from "list/schema" and the
     * form id, and differ only in the field built from form, user and schema ids;
     * getSchemaConfigFromCache must build both the same way.
     */
    private void saveSchemaConfigToCache(long userId, String formId, long schemaId, Map<String, Object> resultMap) {
        String listSchemaKey = NoCodeCacheHelper.getCacheKey("list/schema", formId);
        String cacheField = NoCodeCacheHelper.getCacheKey(formId, userId+"", schemaId+"");
        String content = SerializationUtils.toJsonString(resultMap);
        NoCodeCacheService.getInstance().put(listSchemaKey,cacheField,content);
    }

    /**
     * Returns an empty map on a blank cache value. On a hit, the form name, the filter rows run
     * through clearInvalidFilterRows and the stat info are recomputed against the current form and
     * data instead of taken from the cache. Every other value, including list items, order info,
     * stat cards and buttons, is returned here as cached.
     */
    private Map<String, Object> getSchemaConfigFromCache(String formId,long userId,long schemaId) {
        String listSchemaKey = NoCodeCacheHelper.getCacheKey("list/schema", formId);
        String cacheField = NoCodeCacheHelper.getCacheKey(formId, userId+"", schemaId+"");
        String content =  NoCodeCacheService.getInstance().get(listSchemaKey,cacheField);
        if(StringUtils.isBlank(content)){
            return new HashMap<>(0);
        }
        log.debug("列表配置命中缓存，schemaId={}", schemaId);
        Map<String, Object> resultMap = (Map<String, Object>) SerializationUtils.fromJsonString(content, Map.class);
        resultMap.put(FORM_NAME, this.getFormName(formId));
        List<Map<String, Object>> configuredFilterItems = (List<Map<String, Object>>) resultMap.get(CONFIGURED_FILTER_ITEMS);
        ListFilterConfigUtils.clearInvalidFilterRows(formId, configuredFilterItems);
        String filterStr = ListFilterConfigUtils.buildFilter(configuredFilterItems, formId);
        ListStatConfigServiceImpl.ListStatConfigServiceQueryImpl listStatConfigServiceQuery = new ListStatConfigServiceImpl.ListStatConfigServiceQueryImpl();
        List<Map<String, Object>> statInfo = listStatConfigServiceQuery.getStatInfo((String) resultMap.get(APP_ID), formId, filterStr, "");
        resultMap.put(LIST_STAT_INFO, statInfo);
        return resultMap;
    }

    /**
     * Lookup order: the user's own saved page record, then the record saved for user id 0 (only
     * when env equals the runtime code, ignoring case), and otherwise 20. A user with no record in
     * the runtime environment, where user 0 saved 50, gets 50; the same case outside runtime gets
     * 20.
     */
    private int getConfiguredPageSize(String appid, String formid, String env, long userid) {
        int configuredPageSize = 20;
        DynamicObject pageObj = this.listPageRepository.getPageObj(appid, formid, userid);
        if (Objects.nonNull(pageObj)) {
            configuredPageSize = pageObj.getInt(PAGE_SIZE);
            return configuredPageSize;
        }
        if (NoCodeEnvironmentEnum.RUNTIME.getCode().equalsIgnoreCase(env)) {
            pageObj = this.listPageRepository.getPageObj(appid, formid, 0);
            if (Objects.nonNull(pageObj)) {
                configuredPageSize = pageObj.getInt(PAGE_SIZE);
                return configuredPageSize;
            }
        }
        return configuredPageSize;
    }

    /**
     * The form id is first mapped to its real bill entity number; the display name is returned in
     * the current locale.
     */
    private String getFormName(String formId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formId));
        return dataEntityType.getDisplayName().getLocaleValue();
    }

    /**
     * Runs the stat config query with the same request parameters on es and returns its rows.
     */
    private CompletableFuture<List<Map<String, Object>>> getListStatInfo(RestApiQueryParam param) {
        return CompletableFuture.supplyAsync(() -> {
            ListStatConfigServiceImpl.ListStatConfigServiceQueryImpl listStatConfigServiceQuery = new ListStatConfigServiceImpl.ListStatConfigServiceQueryImpl();
            RestApiServiceData<RestApiQueryResult> queryResult = listStatConfigServiceQuery.execute(param);
            return queryResult.getResponse().getData().getRows();
        }, es);
    }

    /**
     * Runs the system filter config query on es and returns its first row; an empty row list makes
     * rows.get(0) throw.
     */
    private CompletableFuture<Map<String, Object>> getListFilterConfig(RestApiQueryParam param) {
        return CompletableFuture.supplyAsync(() -> {
            RestApiServiceData<RestApiQueryResult> listFilterServiceData = new SysFilterConfigServiceImpl.SysFilterConfigServiceQueryImpl().execute(param);
            List<Map<String, Object>> rows = listFilterServiceData.getResponse().getData().getRows();
            return rows.get(0);

        }, es);
    }

    /**
     * Returns the filter columns reordered to follow the list items, matching the part of
     * fieldName before the first dot to an item number. Items [a, b] with filters "b.name" and "a"
     * give ["a", "b.name"]; a filter whose prefix matches no item is left out. Duplicate fieldName
     * values make toMap throw IllegalStateException, and several filters under one item follow
     * HashMap order.
     */
    private List<Map<String, Object>> sortListFilterConfig(List<Map<String, Object>> listFilterConfig, List<Map<String, Object>> listItemConfig) {
        List<Map<String, Object>> newListFilterConfig = new ArrayList<>(listFilterConfig.size());
        Map<String, Map<String, Object>> fieldNameMap = listFilterConfig.stream().collect(Collectors.toMap(map -> (String) map.get("fieldName"), Function.identity()));
        for (Map<String, Object> listItem : listItemConfig) {
            String number = (String) listItem.get("number");
            Set<Map.Entry<String, Map<String, Object>>> entries = fieldNameMap.entrySet();
            for (Map.Entry<String, Map<String, Object>> entry : entries) {
                String fieldName = entry.getKey();
                Map<String, Object> value = entry.getValue();
                String firstKey = fieldName.split("\\.")[0];
                if (Objects.equals(firstKey, number)) {
                    newListFilterConfig.add(value);
                }
            }

        }
        return newListFilterConfig;
    }

    /**
     * Merges the saved item list with the form's current fields. Saved entries whose number the
     * form no longer has are dropped, and form fields missing from the saved list are appended,
     * with display false unless this is the default schema. Each entry is then replaced by the
     * current form item, carrying only the saved display and locked values. Saved [a, x] against
     * form [a, b] gives [a, b]. With no saved JSON the current form items are used unchanged.
     */
    private CompletableFuture<Void> setListItemConfig(Map<String, Object> resultMap, String formId, String configuredListItem,boolean isDefaultSchema) {
        return CompletableFuture.runAsync(() -> {
            List<Map<String, Object>> finalListItemConfig;
            List<Map<String, Object>> lastListItemConfig = ListConfigUtils.getListItemConfig(formId);
            if (StringUtils.isNotEmpty(configuredListItem)) {
                List<Map<String, Object>> tempListItemConfig  = SerializationUtils.fromJsonStringToList(configuredListItem, Map.class);
                // Form items must have unique numbers, or toMap throws IllegalStateException.
                Map<String, Map<String, Object>> lastNumber2Obj = lastListItemConfig.stream()
                        .collect(Collectors.toMap(e -> (String) e.get(NUMBER),
                                Function.identity()));

                tempListItemConfig.removeIf(e -> !lastNumber2Obj.containsKey((String) e.get(NUMBER)));
                List<String> configuredNumberList = tempListItemConfig.stream()
                        .map(e -> (String) e.get(NUMBER))
                        .collect(Collectors.toList());
                lastListItemConfig.stream()
                        .filter(e -> !configuredNumberList.contains((String) e.get(NUMBER)))
                        .forEach(e ->{
                            if(isDefaultSchema){
                                tempListItemConfig.add(e);
                            }else {
                                // Sets display on the current form item object itself, which is
                                // also the object lastNumber2Obj returns below.
                                e.put(DISPLAY,Boolean.FALSE);
                                tempListItemConfig.add(e);
                            }
                        });

                // The saved order is kept, but each map returned is the current form item, so
                // edits to it also change the maps in lastListItemConfig.
                finalListItemConfig = tempListItemConfig.stream()
                        .map(e -> {
                            String number = (String) e.get(NUMBER);
                            Map<String, Object> newListItem = lastNumber2Obj.get(number);
                            newListItem.put(DISPLAY,e.get(DISPLAY));
                            newListItem.put(LOCKED,e.get(LOCKED));
                            return newListItem;
                        })
                        .collect(Collectors.toList());
                // 未配置的编号字段置顶，未配置的创建人、创建日期、修改人、修改日期字段依次置后
                List<Map<String, Object>> newListItemConfig = new LinkedList<>();
                Optional<Map<String, Object>> billNoFieldOp = Optional.empty();
                Optional<Map<String, Object>> creatorFieldOp = Optional.empty();
                Optional<Map<String, Object>> createDateFieldOp = Optional.empty();
                Optional<Map<String, Object>> modifierFieldOp = Optional.empty();
                Optional<Map<String, Object>> modifyDateFieldOp = Optional.empty();
                // Only fields missing from the saved list are moved; configured ones keep their
                // saved positions. Types are compared to the field classes' simple names, ignoring
                // case. For example, [a, creator, billno], where creator and billno are new,
                // becomes [billno, a, creator].
                for (Map<String, Object> listItem : finalListItemConfig) {
                    String type = (String) listItem.get("type");
                    String number = (String) listItem.get(NUMBER);
                    if (NoCodeBillNoField.class.getSimpleName().equalsIgnoreCase(type) && !configuredNumberList.contains(number)) {
                        billNoFieldOp = Optional.of(listItem);
                    } else if (NoCodeCreatorField.class.getSimpleName().equalsIgnoreCase(type) && !configuredNumberList.contains(number)) {
                        creatorFieldOp = Optional.of(listItem);
                    } else if (NoCodeCreateDateField.class.getSimpleName().equalsIgnoreCase(type) && !configuredNumberList.contains(number)) {
                        createDateFieldOp = Optional.of(listItem);
                    } else if (NoCodeModifierField.class.getSimpleName().equalsIgnoreCase(type) && !configuredNumberList.contains(number)) {
                        modifierFieldOp = Optional.of(listItem);
                    } else if (NoCodeModifyDateField.class.getSimpleName().equalsIgnoreCase(type) && !configuredNumberList.contains(number)) {
                        modifyDateFieldOp = Optional.of(listItem);
                    } else {
                        newListItemConfig.add(listItem);
                    }
                }
                billNoFieldOp.ifPresent(e -> newListItemConfig.add(0, e));
                creatorFieldOp.ifPresent(newListItemConfig::add);
                createDateFieldOp.ifPresent(newListItemConfig::add);
                modifierFieldOp.ifPresent(newListItemConfig::add);
                modifyDateFieldOp.ifPresent(newListItemConfig::add);
                finalListItemConfig = newListItemConfig;
                
            }else {
            	finalListItemConfig = lastListItemConfig;
            }
            
            // Written together with the tree derived from the same merged list;
            // getRestApiServiceData later rebuilds the tree after permission filtering.
            resultMap.put("listItemConfig", finalListItemConfig);
            resultMap.put("listTreeConfig",ListConfigUtils.getListTreeConfig(formId,finalListItemConfig,false));
        }, es);
    }

    /**
     * Filter columns depend only on the form's real entity type, not on the schema.
     */
    private CompletableFuture<Void> setListFilterConfig(Map<String, Object> resultMap, String formId) {
        return CompletableFuture.runAsync(() -> {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formId));
            List<Map<String, Object>> filterColumns = ListFilterConfigUtils.getFilterColumns(dataEntityType);
            resultMap.put("listFilterConfig", filterColumns);
        }, es);
    }

    /**
     * Parses the saved filter rows (an empty list when empty), runs clearInvalidFilterRows on
     * them, stores the list and returns the filter string built from it for the stat info step.
     */
    private CompletableFuture<String> setConfiguredFilterRows(Map<String, Object> resultMap, String filterRows, String formId) {
        return CompletableFuture.supplyAsync(() -> {
            List<Map<String, Object>> configuredFilterItems;
            if (StringUtils.isNotEmpty(filterRows)) {
                configuredFilterItems = SerializationUtils.fromJsonStringToList(filterRows, Map.class);
            } else {
                configuredFilterItems = new ArrayList<>(0);
            }
            ListFilterConfigUtils.clearInvalidFilterRows(formId,configuredFilterItems);
            resultMap.put(CONFIGURED_FILTER_ITEMS, configuredFilterItems);
            return ListFilterConfigUtils.buildFilter(configuredFilterItems, formId);
        }, es);
    }

    /**
     * For filter items with compareType "1201", loads records of the property's bill entity by the
     * ids in each value entry's fieldValue and stores their main display property as that entry's
     * "label". Any exception is caught and only logged at debug level, so labels set before it
     * remain.
     */
    private void updateRefBillMainDisplayProp(String formId, List<Map<String, Object>> configuredFilterItems) {
        try {
            Map<String, IDataEntityProperty> fields = EntityMetadataCache.getDataEntityType(formId).getFields();
            for (Map<String, Object> configuredFilterItem : configuredFilterItems) {
                String fieldName = (String) configuredFilterItem.get("fieldName");
                String compareType = (String) configuredFilterItem.get("compareType");
                if ("1201".equalsIgnoreCase(compareType)) {
                    List<Map<String, Object>> value = (List<Map<String, Object>>) configuredFilterItem.get("value");
                    INoCodeRefBillProp property = (INoCodeRefBillProp)fields.get(fieldName);
                    String billEntityId = property.getBillEntityId();
                    List<Long> fieldValueList = value.stream()
                            .map(e -> (String)e.get("fieldValue"))
                            .filter(StringUtils::isNotBlank)
                            .map(Long::parseLong)
                            .collect(Collectors.toList());

                    DynamicObject[] ids = BusinessDataServiceHelper.load(billEntityId, property.getMainDisplayProperty(), new QFilter("id", "in", fieldValueList).toArray());
                    Map<Long, String> id2MainDisplayProperty = Arrays.stream(ids)
                            .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.get(property.getMainDisplayProperty()).toString()));
                    value.forEach(e ->{
                        String fieldValue = (String) e.get("fieldValue");
                        String label = id2MainDisplayProperty.get(Long.parseLong(fieldValue));
                        e.put("label",label);
                    });
                }
            }
        } catch (Exception e) {
            log.debug("更新关联表单显示名称失败");
        }
    }
    /**
     * Parses the saved order JSON, or uses an empty list when it is empty, and stores both the
     * list and the orderBy string that ListConfigUtils.buildOrderInfo derives from it.
     */
    private  CompletableFuture<Void>  setOrderInfo(Map<String, Object> resultMap, String orderInfo) {
       return CompletableFuture.runAsync(()->{
           List<Map<String, Object>> orderInfoList;
           if (StringUtils.isNotEmpty(orderInfo)) {
               orderInfoList = SerializationUtils.fromJsonStringToList(orderInfo, Map.class);
           } else {
               orderInfoList = new ArrayList<>(0);
           }
           resultMap.put(ORDER_INFO, orderInfoList);
           resultMap.put(ORDER_BY,ListConfigUtils.buildOrderInfo(orderInfoList));
        },es);
    }
    /**
     * Stat cards are looked up by schema id; the default path without a schema writes no statCards
     * key.
     */
    private CompletableFuture<Void> setStatCards(Map<String, Object> resultMap, long schemaId) {
        return CompletableFuture.runAsync(() -> resultMap.put(STAT_CARDS,StatCardRepository.create().getStatCards(schemaId)),es);
    }
    

}
