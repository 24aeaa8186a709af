/*
 * Serves REST save, query and delete requests for dashboard cards. It routes each request by its
 * parameter type to one of three nested handlers. Saving covers favourite toggles, copies, and
 * inserts or updates; it also places each new card in a page container or in the containers of the
 * chosen layout schemas. Querying loads card rows and enriches them: it parses the config, adds
 * schema ids, the favourite flag and reference counts, and marks broken forms. It then rebuilds
 * list and app configs, sorts the rows, and can fill in live data through a type-specific query.
 * Deleting is logical and is gated on the creator or on app management rights.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.ext.util.DateTimeUtils;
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
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.bo.CardQueryDTO;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.constant.CardTypeEnum;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.card.CardAuthService;
import kd.bos.nocode.restapi.service.card.CardDataManager;
import kd.bos.nocode.restapi.service.card.CardDataQuery;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaService;
import kd.bos.nocode.restapi.service.qing.QingProxyService;
import kd.bos.nocode.restapi.service.sys.repository.CardRepository;
import kd.bos.nocode.restapi.service.sys.repository.impl.CardRepositoryImpl;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 应用中心表单、报表卡片 实现接口
 **/
@SuppressWarnings("unchecked")
public class CardServiceImpl {

    /**
     * Keys shared by all three handlers; they name card entity fields and are also the keys of the
     * row maps returned to callers.
     */
    public final static String ID = "id";

    public final static String TITLE = "title";

    public final static String TYPE = "type";

    public final static String APP = "app";

    public final static String FORM = "form";

    public final static String CONFIG = "config";

    public final static String CREATOR = "creater";

    public final static String CREATE_DATE = "createdate";

    public final static String USER_ID = "userid";

    public final static String CARD_ID = "cardid";

    /**
     * COLLECTED and REF_COUNT are computed per row in addExtendedField and are the first two sort
     * keys in CardServiceQueryImpl.sort.
     */
    public static final String COLLECTED = "collected";

    public static final String ADD_CONTAINER_TIME = "addContainerTime";

    public static final String REF_COUNT = "refCount";

    public static final String USER = "user";

    public static final String DELETED = "deleted";

    public static final String DATA = "data";

    /**
     * Query-string flags read by withData and onlyData.
     */
    public static final String WITH_DATA = "withdata";

    public static final String ONLY_DATA = "onlydata";

    /**
     * URL path segments that isCollect and isCopy look for at token index 4.
     */
    public static final String COLLECT = "collect";

    public static final String COPY = "copy";

    public static final String IMAGE = "image";

    public static final String NUMBER = "number";

    /**
     * Shared stateless repository used to read schema ids per card, both when syncing containers
     * and when enriching query rows.
     */
    private static final CardRepository CARD_REPOSITORY = new CardRepositoryImpl();

    private static final CardAuthService CARD_AUTH_SERVICE = CardAuthService.create();

    private static final Log LOG = LogFactory.getLog(CardServiceImpl.class);

    /**
     * Type label put on save results for updates and favourite toggles; inserts and copies use
     * "Add".
     */
    public static final String UPDATE = "Update";

    /**
     * Creates a fresh handler per call and casts its result to the caller's generic type. Any
     * parameter type other than save, query or delete throws RestApiException.
     */
    @SuppressWarnings("unchecked")
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            CardServiceSaveImpl saveService = new CardServiceSaveImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            CardServiceQueryImpl queryService = new CardServiceQueryImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            CardServiceDeleteImpl deleteService = new CardServiceDeleteImpl();
            return (RestApiServiceData<R>) deleteService.execute((RestApiDeleteParam) param);
        } else {
            throw new RestApiException("请求不支持");
        }
    }

    /**
     * Returns a new mutable map on each call, so callers may store or change it. It is used when
     * an app card's config is empty, and as the serialized config of a newly created default app
     * card.
     */
    public static Map<String, Object> getFrequentlyUsedAppDefaultConfig() {
        Map<String, Object> configMap = new HashMap<>(2);
        configMap.put("iconStyle", "large");
        configMap.put("size", 10);
        return configMap;
    }

    /**
     * Publishes statistics chart configs and returns the published chart id kept in the card
     * config.
     */
    private final static QingProxyService QING_PROXY_SERVICE = QingProxyService.create();

    /**
     * Supplies the current user's active schema id, which decides whether a client-supplied
     * position is honoured.
     */
    private final static CardSchemaService CARD_SCHEMA_SERVICE = CardSchemaService.create();

    /**
     * Key of the only entry kept in a statistics card's config after publishing; it is also
     * returned in save result extras.
     */
    public final static String QING_CARD_ID = "qingCardId";

    public static final String SCHEMA_ID = "schemaId";

    public static final String FORM_ID = "formId";

    public static final String CARD_PATH = "cardPath";

    /**
     * Error text put into config.errMsg when a card's form no longer exists.
     */
    public static final String FORM_DELETED = "表单已删除，请重新配置";

    private static final String APP_ID = "appId";

    /**
     * Fills row.data from the query registered for the row's type; a type that CardTypeEnum.of
     * does not recognise leaves the row without a data key. Any exception is logged at warn level
     * and data becomes an empty map. This also replaces a result already stored when
     * afterPopulateData fails after it.
     */
    public static void populateData(Map<String, Object> row) {
        String type = (String) row.get(TYPE);
        Map<String, Object> configInfo = (Map<String, Object>) row.get(CONFIG);
        CardTypeEnum.of(type).ifPresent(typeEnum -> {
            CardDataQuery query = CardDataManager.getQuery(typeEnum);
            Map<String, Object> data = null;
            try {
                // The config must already be a map here, which convertConfigField ensures on the
                // query path.
                data = query.execute(configInfo);
                row.put(DATA, data);
                afterPopulateData(typeEnum, row, data);
            } catch (Exception e) {
                LOG.warn(e);
                row.put(DATA, new HashMap<>(0));
            }
        });
    }

    /**
     * Mutates one card row's config in place. For a form-list card whose form still exists, it
     * prunes fields that no longer exist and appends viewable list columns that were not
     * configured. It then derives filter and orderBy from the pruned settings. A
     * frequently-used-app card with an empty config gets the default config. Any exception, such
     * as a cast failure or a null list, is logged at debug level and leaves the config as far as
     * it got.
     */
    private static void rebuildConfigInfo(Map<String, Object> cardInfo) {
        try {
            Object type = cardInfo.get(TYPE);
            if (Objects.equals(CardTypeEnum.FORM_LIST.toString(), type)) {
                Map<String, Object> config = (Map<String, Object>) cardInfo.get(CONFIG);
                String formId = (String) config.get(FORM_ID);
                // A missing form is left untouched here because handleInvalidCard has already
                // attached the deleted-form message.
                if (!FormMetadataUtils.existByFormId(formId)) {
                    return;
                }
                List<Map<String, Object>> configuredFilterItems = (List<Map<String, Object>>) config.get("configuredFilterItems");
                List<Map<String, Object>> listItems = (List<Map<String, Object>>) config.get("listItems");
                List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) config.get("orderInfo");
                // 清除已失效的字段
                removeInvalidField(formId, configuredFilterItems, listItems, orderInfo);
                String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
                // Fields the current user may not view are never appended as extra columns.
                Set<String> noViewFieldPermSet = NoCodePermHelper.getNoViewFieldPermSet(entityNumber);
                // 补充未配置且有查看权限的列表字段
                List<Map<String, Object>> listItemConfigForAll = ListConfigUtils.getListItemConfig(formId);
                // Example: configured numbers [a, b], form columns [a, b, c, d], and d has no view
                // permission; only c is appended, after the existing items.
                List<String> numbers = listItems.stream().map(e1 -> (String) e1.get(NUMBER)).collect(Collectors.toList());
                listItemConfigForAll.forEach(e1 -> {
                    String number = (String) e1.get(NUMBER);
                    if (!numbers.contains(number) && !noViewFieldPermSet.contains(number)) {
                        listItems.add(e1);
                    }
                });
                // Built after pruning, so the stored filter and order refer only to fields that
                // still exist.
                config.put("filter", ListFilterConfigUtils.buildFilter(configuredFilterItems, formId));
                config.put("orderBy", ListConfigUtils.buildOrderInfo(orderInfo));
            } else if (Objects.equals(CardTypeEnum.FREQUENTLY_USED_APP.toString(), type)) {
                Map<String, Object> config = (Map<String, Object>) cardInfo.get(CONFIG);
                // MapUtils.isEmpty is true for both a null and an empty map.
                if (MapUtils.isEmpty(config)) {
                    cardInfo.put(CONFIG, getFrequentlyUsedAppDefaultConfig());
                }
            }
        } catch (Exception e) {
            LOG.debug("重建配置失败", e);
        }
    }

    /**
     * Cleans the three config lists in place; list items and order entries are matched to form
     * fields by their number key.
     */
    private static void removeInvalidField(String formId, List<Map<String, Object>> configuredFilterItems,
                                           List<Map<String, Object>> listItems, List<Map<String, Object>> orderInfo) {
        ListFilterConfigUtils.clearInvalidFilterRows(formId, configuredFilterItems);
        ListConfigUtils.clearNoExistField(formId, listItems, NUMBER);
        ListConfigUtils.clearNoExistField(formId, orderInfo, NUMBER);
    }

    /**
     * For frequently-used-app cards, copies the id of each app in data.appInfos into
     * config.appList. A missing appInfos list throws, and populateData then turns data into an
     * empty map.
     */
    private static void afterPopulateData(CardTypeEnum typeEnum, Map<String, Object> row, Map<String, Object> data) {
        if (Objects.equals(typeEnum, CardTypeEnum.FREQUENTLY_USED_APP)) {
            List<Map<String, Object>> appInfos = (List<Map<String, Object>>) data.get("appInfos");
            List<Object> appIds = appInfos.stream().map(e -> e.get(ID)).collect(Collectors.toList());
            Map<String, Object> configMap = (Map<String, Object>) row.get(CONFIG);
            configMap.put("appList", appIds);
        }
    }

    public static class CardServiceSaveImpl implements SaveRestApiService {

        /**
         * Collect and copy requests skip title validation and the transaction. Otherwise every
         * title is checked before any write. All inserts and updates then run in one new
         * transaction. A thrown exception rolls back every row of the batch. A row returned with a
         * failed status, such as an unauthorised update, does not roll back the others.
         */
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            if (isCollect(param)) {
                return doCollect(param, startTime);
            }
            if (isCopy(param)) {
                return doCopy(param, startTime);
            }
            List<Map<String, Object>> dataList = param.getDataList();
            checkParam(dataList);
            List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(dataList.size());
            try (TXHandle h = TX.requiresNew()) {
                try {
                    // The presence of a non-blank id decides between insert and update for each
                    // item.
                    for (Map<String, Object> item : dataList) {
                        if (!existId(item)) {
                            saveItemDataList.add(doInsert(item));
                        } else {
                            saveItemDataList.add(doUpdate(item));
                        }
                    }
                } catch (Exception e) {
                    // Rollback is only marked here; the rethrown exception still reaches the
                    // caller after the handle closes.
                    h.markRollback();
                    throw e;
                }
            }
            return getSaveResultData(saveItemDataList, startTime);
        }

        /**
         * Rejects the whole batch on the first blank title or on a title longer than 50
         * characters. A non-string title fails the cast with a ClassCastException.
         */
        private void checkParam(List<Map<String, Object>> dataList) {
            for (Map<String, Object> dataMap : dataList) {
                String title = (String) dataMap.get(TITLE);
                if (StringUtils.isBlank(title)) {
                    throw new RestApiException("卡片名称不能为空");
                }
                if (title.length() > 50) {
                    throw new RestApiException(String.format("卡片名称不能超过%s个字符", 50));
                }
            }
        }

        /**
         * The URL is split on "/"; with a leading slash the first token is empty. For example,
         * "/a/b/c/collect" gives tokens ["", "a", "b", "c", "collect"], so token 4 is compared
         * case-insensitively.
         */
        private boolean isCollect(RestApiSaveParam param) {
            String url = param.getRequest().getUrl();
            String[] tokens = url.split("/");
            return tokens.length >= 5 && tokens[4].equalsIgnoreCase(COLLECT);
        }

        private boolean isCopy(RestApiSaveParam param) {
            String url = param.getRequest().getUrl();
            String[] tokens = url.split("/");
            return tokens.length >= 5 && tokens[4].equalsIgnoreCase(COPY);
        }

        /**
         * Toggles the favourite mark per item for the current user. An existing cardcollect row is
         * deleted, otherwise one is inserted. Items without an id are skipped, and every processed
         * item is reported as a successful update. A non-numeric id throws NumberFormatException
         * from Long.valueOf.
         */
        private RestApiServiceData<RestApiSaveResult> doCollect(RestApiSaveParam param, long startTime) {
            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(dataList.size());
            for (Map<String, Object> item : dataList) {
                String carId = (String) item.get(ID);
                if (Objects.nonNull(carId)) {
                    long currUserId = RequestContext.get().getCurrUserId();
                    QFilter q1 = new QFilter(CARD_ID, "=", Long.valueOf(carId));
                    QFilter q2 = new QFilter(USER_ID, "=", Long.valueOf(currUserId));
                    QFilter[] qFilters = {q1, q2};
                    // Both filters are used for the existence check and then again for the delete,
                    // so only this user's mark on this card is removed.
                    boolean exists = ORM.create().exists("bos_nocode_cardcollect", qFilters);
                    if (exists) {
                        DeleteServiceHelper.delete("bos_nocode_cardcollect", qFilters);
                    } else {
                        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardcollect");
                        dynObj.set(USER_ID, currUserId);
                        dynObj.set(CARD_ID, carId);
                        SaveServiceHelper.save(dynObj.getDataEntityType(), new DynamicObject[]{dynObj});
                    }
                    RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                    apiSaveData.setId(carId);
                    apiSaveData.setBillStatus(true);
                    apiSaveData.setType(UPDATE);
                    saveItemDataList.add(apiSaveData);
                }
            }
            return getSaveResultData(saveItemDataList, startTime);
        }

        /**
         * Creates a new card per item from the stored card. It copies type, config JSON and image
         * and sets the current user as creator. The first item with no id, or with no stored card,
         * ends the loop and returns only the copies made so far.
         */
        private RestApiServiceData<RestApiSaveResult> doCopy(RestApiSaveParam param, long startTime) {
            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(dataList.size());
            for (Map<String, Object> item : dataList) {
                String cardId = (String) item.get(ID);
                if (Objects.isNull(cardId)) {
                    return getSaveResultData(saveItemDataList, startTime);
                }
                DynamicObject srcObj = BusinessDataServiceHelper.loadSingle(cardId, "bos_nocode_card");
                if (Objects.isNull(srcObj)) {
                    return getSaveResultData(saveItemDataList, startTime);
                }
                long currUserId = RequestContext.get().getCurrUserId();
                DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_card");
                // getCopyTitle keeps at most 47 characters and the suffix adds 3, so a copy title
                // stays within the 50-character limit that checkParam enforces.
                saveObj.set(TITLE, getCopyTitle(srcObj.getString(TITLE)) + "-副本");
                saveObj.set(TYPE, srcObj.getString(TYPE));
                saveObj.set(CONFIG, srcObj.getString(CONFIG));
                saveObj.set(IMAGE, srcObj.getString(IMAGE));
                saveObj.set(CREATOR, currUserId);
                SaveServiceHelper.save(new DynamicObject[]{saveObj});

                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                apiSaveData.setId(String.valueOf(saveObj.get(ID)));
                apiSaveData.setBillStatus(true);
                apiSaveData.setType("Add");
                saveItemDataList.add(apiSaveData);
            }
            return getSaveResultData(saveItemDataList, startTime);
        }

        private String getCopyTitle(String title) {
            return title.length() > 47 ? title.substring(0, 47) : title;
        }

        /**
         * A null id, or one whose string form is blank such as "" or "  ", means the item is
         * inserted.
         */
        private boolean existId(Map<String, Object> map) {
            Object id = map.get("id");
            return Objects.nonNull(id) && StringUtils.isNotBlank(String.valueOf(id));
        }

        /**
         * rebuildQingCardConfig runs first because it rewrites config, app and form in the data
         * map that getSaveObj then reads. The card is saved before its container row is written,
         * since the container stores the card's primary key. A pageId key places the card in that
         * page after a manage-permission check on the page's app. Otherwise the card is placed in
         * each requested schema.
         */
        private RestApiSaveItemData doInsert(Map<String, Object> data) {
            // 统计、流程统计发布
            String qingCardId = rebuildQingCardConfig(data);
            // 添加到应用页面中
            boolean page = data.containsKey("pageId");
            if (page) {
                String pageId = (String)data.get("pageId");
                String appid = MetadataDao.getAppIdByFormId(pageId);
                NoCodePermHelper.verifyManage(appid);
            }
            DynamicObject saveObj = getSaveObj(data);
            SaveServiceHelper.save(new DynamicObject[]{saveObj});
            if (page) {
                updatePageContainer(saveObj, data);
            } else {
                updateSchemaContainer(saveObj, data);
            }
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            apiSaveData.setId(saveObj.getString(ID));
            apiSaveData.getExtra().put(QING_CARD_ID, qingCardId);
            String cardType = (String) data.get(TYPE);
            // Size limits come from the enum constant named by the request's type.
            apiSaveData.getExtra().put(SIZE_INFO, getSizeInfo(cardType));
            apiSaveData.setBillStatus(true);
            apiSaveData.setType("Add");
            return apiSaveData;
        }

        public static final String SIZE_INFO = "sizeInfo";

        /**
         * CardTypeEnum.valueOf throws IllegalArgumentException for an unknown type name and
         * NullPointerException for a null one.
         */
        private Map<String, Object> getSizeInfo(String cardType) {
            Map<String, Object> sizeInfo = new HashMap<>(4);
            CardTypeEnum cardTypeEnum = CardTypeEnum.valueOf(cardType);
            sizeInfo.put("minW", cardTypeEnum.getMinW());
            sizeInfo.put("maxW", cardTypeEnum.getMaxW());
            sizeInfo.put("minH", cardTypeEnum.getMinH());
            return sizeInfo;
        }


        /**
         * Only statistics cards are changed. The current user id is added as a string and the
         * chart is published. The config is then replaced by a one-entry map holding the published
         * chart id, while app and form are taken from cardPath and formId. Other types return an
         * empty chart id and keep their data as is.
         */
        private String rebuildQingCardConfig(Map<String, Object> data) {
            String cardType = (String) data.get(TYPE);
            CardTypeEnum cardTypeEnum = CardTypeEnum.valueOf(cardType);
            String qingCardId = "";
            if (cardTypeEnum == CardTypeEnum.STATISTICS) {
                Map<String, Object> configMap = (Map<String, Object>) data.get(CONFIG);
                configMap.put("userId", RequestContext.get().getCurrUserId() + "");
                // 发布统计图
                qingCardId = QING_PROXY_SERVICE.saveOrUpdateQingCard(configMap);
                // 重构统计卡片配置信息
                Map<String, Object> newConfigMap = new HashMap<>(1);
                newConfigMap.put(QING_CARD_ID, qingCardId);
                data.put(CONFIG, newConfigMap);
                data.put(APP, configMap.get(CARD_PATH));
                data.put(FORM, configMap.get(FORM_ID));
            }
            return qingCardId;
        }

        /**
         * Adds one page container row for the new card. It sits at x 0 below the existing page
         * cards, with width 4 and a type-dependent height. Type 1 is the value the delete handler
         * treats as a page card.
         */
        private void updatePageContainer(DynamicObject saveObj, Map<String, Object> data) {
            String pageId = (String) data.get("pageId");

            // pageId is parsed as a long for the filter but stored as the original string.
            QFilter filter = new QFilter("pageid", "=", Long.parseLong(pageId));
            Set<String> selectSet = Sets.newHashSet(CARD_ID, "x", "y", "w", "h");
            String selectProperties = String.join(",", selectSet);
            DynamicObject[] rows = BusinessDataServiceHelper.load("bos_nocode_cardcontainer", selectProperties, filter.toArray());
            List<DynamicObject> cards = Arrays.asList(rows);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardcontainer");
            dynamicObject.set("x", 0);
            dynamicObject.set("y", getY(cards));
            dynamicObject.set("w", 4);
            dynamicObject.set("h", getH(data));
            dynamicObject.set(CARD_ID, saveObj.getPkValue());
            dynamicObject.set("pageid", pageId);
            dynamicObject.set(TYPE, Integer.valueOf(1));

            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }

        /**
         * Syncs the card's schema container rows with the requested schemaIds list. For example,
         * stored [1, 2] and requested [2, 3] delete the row for schema 1 and add one for schema 3.
         * A missing schemaIds list throws on stream, which inside execute rolls back the batch.
         */
        private void updateSchemaContainer(DynamicObject saveObj, Map<String, Object> data) {
            List<String> schemaIdStringList = (List<String>) data.get("schemaIds");
            List<Long> lastSchemaIds = schemaIdStringList.stream().map(Long::parseLong).collect(Collectors.toList());
            List<Long> oldSchemaIds = CARD_REPOSITORY.getSchemaIds((Long) saveObj.getPkValue());
            // 删除
            List<Long> deleteSchemaIds = oldSchemaIds.stream().filter(e -> !lastSchemaIds.contains(e)).collect(Collectors.toList());
            QFilter cardSchemaFilter = new QFilter(CARD_ID, "=", saveObj.getPkValue()).and(SCHEMA_ID, "in", deleteSchemaIds);
            DeleteServiceHelper.delete("bos_nocode_cardcontainer", cardSchemaFilter.toArray());

            // 添加
            List<Long> newSchemaIdLists = lastSchemaIds.stream().filter(e -> !oldSchemaIds.contains(e)).collect(Collectors.toList());
            // Returns early when no new schema was requested, so no load or save runs.
            if (CollectionUtils.isEmpty(newSchemaIdLists)) {
                return;
            }
            QFilter schemaFilter = new QFilter(SCHEMA_ID, "in", newSchemaIdLists);
            Set<String> selectSet = Sets.newHashSet(CARD_ID, "x", "y", "w", "h", SCHEMA_ID);
            String selectProperties = String.join(",", selectSet);
            DynamicObject[] rows = BusinessDataServiceHelper.load("bos_nocode_cardcontainer", selectProperties, schemaFilter.toArray());
            // Existing container rows grouped by schema, so each new row is placed below that
            // schema's own cards.
            Map<Long, List<DynamicObject>> schemaId2Cards = Arrays.stream(rows).collect(Collectors.groupingBy(row -> row.getLong(SCHEMA_ID)));
            List<DynamicObject> newCardObjList = new ArrayList<>(newSchemaIdLists.size());
            for (Long schemaId : newSchemaIdLists) {
                List<DynamicObject> cardList = schemaId2Cards.getOrDefault(schemaId, new ArrayList<>(0));
                Map<String, Object> positionMap = getPositionMap(schemaId, cardList, data);

                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardcontainer");
                dynamicObject.set("x", positionMap.get("x"));
                dynamicObject.set("y", positionMap.get("y"));
                dynamicObject.set("w", positionMap.get("w"));
                dynamicObject.set("h", positionMap.get("h"));
                dynamicObject.set(CARD_ID, saveObj.getPkValue());
                dynamicObject.set(SCHEMA_ID, schemaId);
                newCardObjList.add(dynamicObject);
            }
            SaveServiceHelper.save(newCardObjList.toArray(new DynamicObject[0]));
        }

        /**
         * Only for the current user's active schema is a client-supplied non-empty position map
         * returned as given; its x, y, w and h are then read as is. Any other schema, or an empty
         * position, gets x 0, the next free y, width 4 and getH's height. The Long schemaId is
         * unboxed for the comparison, so the values are compared numerically.
         */
        private Map<String, Object> getPositionMap(Long schemaId, List<DynamicObject> cardList, Map<String, Object> data) {
            Map<String, Object> positionMap = new HashMap<>(4);
            long activeSchemaId = CARD_SCHEMA_SERVICE.getActiveSchemaId(RequestContext.get().getCurrUserId());
            if (schemaId == activeSchemaId) {
                positionMap = (Map<String, Object>) data.get("position");
                if (MapUtils.isNotEmpty(positionMap)) {
                    return positionMap;
                }
                positionMap = new HashMap<>(4);
            }
            positionMap.put("x", 0);
            positionMap.put("y", getY(cardList));
            positionMap.put("w", 4);
            positionMap.put("h", getH(data));
            return positionMap;
        }

        /**
         * Workflow statistics cards are 3 rows high and every other type is 7; the type is matched
         * to the enum name ignoring case.
         */
        private int getH(Map<String, Object> data) {
            if (CardTypeEnum.WF_STATISTICS.toString().equalsIgnoreCase((String) data.get(TYPE))) {
                return 3;
            }
            return 7;
        }

        /**
         * Places the new card just under the card with the largest y. Cards at (y 0, h 7) and (y
         * 7, h 3) give 7 + 3 = 10, and an empty list gives 0.
         */
        private int getY(List<DynamicObject> value) {
            if (CollectionUtils.isEmpty(value)) {
                return 0;
            }
            return value.stream().max(Comparator.comparingInt(e -> e.getInt("y"))).map(e -> (e.getInt("y") + e.getInt("h"))).orElse(0);
        }

        /**
         * Builds an unsaved card owned by the current user and marked as not deleted. The title is
         * XSS-cleaned, and if it is longer than 50 characters it becomes its first 47 characters
         * plus "...", which is 50 in total. A missing config is stored as the JSON of an empty
         * map.
         */
        private DynamicObject getSaveObj(Map<String, Object> data) {
            DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_card");
            long currUserId = RequestContext.get().getCurrUserId();
            String title = StringUtil.cleanXSSParam((String) data.get(TITLE));
            saveObj.set(TITLE, title.length() > 50 ? title.substring(0, 47) + "..." : title);
            saveObj.set(TYPE, data.get(TYPE));
            saveObj.set(APP, data.get(APP));
            saveObj.set(FORM, data.get(FORM));
            saveObj.set(CONFIG, SerializationUtils.toJsonString(data.getOrDefault(CONFIG, new HashMap<>(0))));
            saveObj.set(IMAGE, data.get(IMAGE));
            saveObj.set(CREATOR, currUserId);
            saveObj.set(DELETED, Boolean.FALSE);
            return saveObj;
        }

        /**
         * Cards added to a page require manage rights on the page's app. An existing card is then
         * checked for ownership, updated from the request and, when no page is involved, resynced
         * to its schema containers. The card's type is not changed, so the returned size info uses
         * the stored type. A card id that loads nothing yields a failed item instead of an
         * exception.
         */
        private RestApiSaveItemData doUpdate(Map<String, Object> data) {
            String id = (String) data.get(ID);
            // 添加到应用页面中
            boolean page = data.containsKey("pageId");
            if (page) {
                String pageId = (String)data.get("pageId");
                String appid = MetadataDao.getAppIdByFormId(pageId);
                NoCodePermHelper.verifyManage(appid);
            }
            DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(id, "bos_nocode_card");
            if (Objects.nonNull(updateObj)) {
                // The creator check is skipped only when the request names a page and the card
                // already has a container row on that page, where the manage check above already
                // applies.
                if (!page || !ORM.create().exists("bos_nocode_cardcontainer", new QFilter(CARD_ID, "=", updateObj.getPkValue())
                        .and("pageid", "=", Long.parseLong((String) data.get("pageId"))).toArray())) {
                    RestApiSaveItemData checkResult = checkModifier(updateObj);
                    if (Objects.nonNull(checkResult)) {
                        return checkResult;
                    }
                }
                // 统计、流程统计发布
                String qingCardId = rebuildQingCardConfig(data);
                String title = StringUtil.cleanXSSParam((String) data.get(TITLE));
                updateObj.set(TITLE, title.length() > 50 ? title.substring(0, 47) + "..." : title);
                // The config is serialized as sent, with no empty-map default as in getSaveObj.
                updateObj.set(CONFIG, SerializationUtils.toJsonString(data.get(CONFIG)));
                updateObj.set(IMAGE, data.get(IMAGE));
                updateObj.set(APP, data.get(APP));
                updateObj.set(FORM, data.get(FORM));
                SaveServiceHelper.update(new DynamicObject[]{updateObj});

                if (!page) {
                    updateSchemaContainer(updateObj, data);
                }
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                apiSaveData.setId(id);
                apiSaveData.setBillStatus(true);
                apiSaveData.getExtra().put(QING_CARD_ID, qingCardId);
                apiSaveData.getExtra().put(SIZE_INFO, getSizeInfo(updateObj.getString(TYPE)));
                apiSaveData.setType(UPDATE);
                return apiSaveData;
            } else {
                RestApiSaveRowErrorData errorData = new RestApiSaveRowErrorData();
                Set<String> msg = new HashSet<>(1);
                msg.add("更新的数据不存在");
                errorData.setRowMsg(msg);
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                apiSaveData.setId(id);
                apiSaveData.setBillStatus(false);
                apiSaveData.setType(UPDATE);
                apiSaveData.getErrors().add(errorData);
                return apiSaveData;
            }
        }

        /**
         * Returns null when the current user created the card, and otherwise a failed update item
         * carrying the creator-only message. A card without a creator reference throws on getLong.
         */
        private RestApiSaveItemData checkModifier(DynamicObject updateObj) {
            DynamicObject creator = updateObj.getDynamicObject(CREATOR);
            long creatorId = creator.getLong(ID);
            if (RequestContext.get().getCurrUserId() != creatorId) {
                RestApiSaveRowErrorData errorData = new RestApiSaveRowErrorData();
                Set<String> msg = new HashSet<>(1);
                msg.add("仅允许创建人修改该卡片");
                errorData.setRowMsg(msg);
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                apiSaveData.setId(updateObj.getString(ID));
                apiSaveData.setBillStatus(false);
                apiSaveData.setType(UPDATE);
                apiSaveData.getErrors().add(errorData);
                return apiSaveData;
            }
            return null;
        }

        /**
         * Succeeds only if every item has a true bill status; an empty list therefore counts as
         * success. On failure the full item list is still returned in the response with the
         * generic error code.
         */
        private RestApiServiceData<RestApiSaveResult> getSaveResultData(List<RestApiSaveItemData> saveItemDataList, long startTime) {
            RestApiSaveResult result = new RestApiSaveResult(saveItemDataList);

            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);

            long endTime = System.currentTimeMillis();
            boolean allMatch = saveItemDataList.stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, endTime - startTime);
            } else {
                return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), "操作失败", response, endTime - startTime);
            }
        }

    }

    public static class CardServiceQueryImpl implements QueryRestApiService {

        public final static String FORM_NOT_PERMMIT = "表单无授权，请重新配置";

        /**
         * Loads cards matching only the request's filter and turns them into maps. It then
         * enriches them in a required order: addExtendedField parses config and adds the sort
         * keys, which handleInvalidCard, rebuildConfigInfo and sort all depend on. Live data is
         * added last and only when the withdata flag allows it.
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            CardQueryDTO queryDto = CardQueryDTO.of(param);
            // 构建过滤条件
            List<QFilter> filterList = getQFilter(queryDto);
            Set<String> selectSet = Sets.newHashSet(ID, TITLE, TYPE, APP, FORM, CONFIG, IMAGE, CREATOR, CREATE_DATE);
            String selectProperties = String.join(",", selectSet);
            DynamicObject[] objs = BusinessDataServiceHelper.load("bos_nocode_card", selectProperties, filterList.toArray(new QFilter[0]));
            List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot("bos_nocode_card", "$", objs, selectSet);
            addExtendedField(rows);
            handleInvalidCard(rows);
            rebuildConfigInfo(rows);
            sort(rows);
            if (withData(param)) {
                populateData(rows);
            }
            long endTime = System.currentTimeMillis();

            return RestApiServiceData.ofTrue(getQueryResponse(rows, param), startTime, endTime);
        }

        /**
         * Applies the outer single-card rebuildConfigInfo to each row; failures stay per row.
         */
        private static void rebuildConfigInfo(List<Map<String, Object>> cardInfos) {
            cardInfos.forEach(CardServiceImpl::rebuildConfigInfo);
        }

        /**
         * No row is removed. Every row's config gets an errMsg, which is empty for valid cards and
         * for types other than form list and statistics. Form-list cards take the form id from
         * config. Statistics cards take it from the loaded form reference, which the map
         * conversion holds as a nested map with an id.
         */
        private void handleInvalidCard(List<Map<String, Object>> cardInfos) {
            Iterator<Map<String, Object>> iterator = cardInfos.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> cardInfo = iterator.next();
                Object type = cardInfo.get(TYPE);
                Map<String, Object> config = (Map<String, Object>)cardInfo.get(CONFIG);
                String errMsg = "";
                if (Objects.equals(CardTypeEnum.FORM_LIST.toString(), type)) {
                    // 判断表单是否存在
                    String formId = (String) config.get(FORM_ID);
                    errMsg = getInvalidErrMsg(formId);
                } else if (Objects.equals(CardTypeEnum.STATISTICS.toString(), type)) {
                    // 判断表单是否存在
                    String formId = (String) ((Map<String, Object>) cardInfo.get(FORM)).get(ID);
                    errMsg = getInvalidErrMsg(formId);
                }
                // 附加错误信息
                config.put("errMsg", errMsg);
            }
        }

        /**
         * Existence is checked before view permission, so a deleted form always reports the
         * deleted message.
         */
        private String getInvalidErrMsg(String formId) {
            String errMsg = "";
            if (!FormMetadataUtils.existByFormId(formId)) {
                errMsg = FORM_DELETED;
            } else if (!NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId)) {
                errMsg = FORM_NOT_PERMMIT;
            }
            return errMsg;
        }

        /**
         * Returns true to keep a card. Frequently-used-app cards are kept only for their creator,
         * and a card with no creator is treated as creator id 0.
         */
        private boolean filterUsedApp(DynamicObject obj) {
            String type = obj.getString(TYPE);
            DynamicObject creator = obj.getDynamicObject(CREATOR);
            long creatorId = Objects.isNull(creator) ? 0 : creator.getLong(ID);
            // 不是常用应用或者是常用应用但是creator是该用户, 无需过滤
            return !Objects.equals(type, CardTypeEnum.FREQUENTLY_USED_APP.toString())
                    || (Objects.equals(type, CardTypeEnum.FREQUENTLY_USED_APP.toString()) && RequestContext.get().getCurrUserId() == creatorId);
        }

        /**
         * Sorts favourites first, then by higher reference count, then by older create date. For
         * example, an unfavourited card with 5 references comes after any favourited card but
         * before an unfavourited one with 2. List.sort is stable, so rows equal on all three keys
         * keep their load order.
         */
        private void sort(List<Map<String, Object>> rows) {
            Comparator<Map<String, Object>> byCollected = (o1, o2) -> {
                int e1Collect = (boolean) o1.get(COLLECTED) ? 1 : 0;
                int e2Collect = (boolean) o2.get(COLLECTED) ? 1 : 0;
                return e2Collect - e1Collect;
            };

            Comparator<Map<String, Object>> byRefCount = (o1, o2) -> {
                long e1Count = (long) o1.get(REF_COUNT);
                long e2Count = (long) o2.get(REF_COUNT);
                return (int) (e2Count - e1Count);
            };

            Comparator<Map<String, Object>> byCreateDate = (o1, o2) -> {
                String createDate1 = (String) o1.get(CREATE_DATE);
                String createDate2 = (String) o2.get(CREATE_DATE);
                return DateTimeUtils.parseDate(createDate1).compareTo(DateTimeUtils.parseDate(createDate2));
            };
            rows.sort(byCollected.thenComparing(byRefCount).thenComparing(byCreateDate));

        }

        /***
         * 确保当前用户存在常用应用、流程统计、我的申请、我的待办的默认卡片
         */
        private void sureDefaultCardExist() {
            // Each create call checks for an undeleted card of its type first, so repeated calls
            // add no duplicates for an existing type.
            long currUserId = RequestContext.get().getCurrUserId();
            // 判断nocode_card，不存在默认记录就创建一条
            createFrequentlyUsedAppCard(currUserId);
            createWfStatCard(currUserId);
            createWfMyLaunch(currUserId);
            createWfMyHandle(currUserId);
        }

        private void createFrequentlyUsedAppCard(long currUserId) {
            if (notExistCardType(currUserId, CardTypeEnum.FREQUENTLY_USED_APP)) {
                // 创建一条常用应用记录
                createDefaultByCardType(currUserId, CardTypeEnum.FREQUENTLY_USED_APP, "常用应用");
            }
        }

        private void createWfStatCard(long currUserId) {
            if (notExistCardType(currUserId, CardTypeEnum.WF_STATISTICS)) {
                // 创建一条流程统计记录
                createDefaultByCardType(currUserId, CardTypeEnum.WF_STATISTICS, "流程统计");
            }
        }

        private void createWfMyLaunch(long currUserId) {
            if (notExistCardType(currUserId, CardTypeEnum.WF_MY_LAUNCH)) {
                // 创建一条我的申请记录
                createDefaultByCardType(currUserId, CardTypeEnum.WF_MY_LAUNCH, "我的申请");
            }
        }

        private void createWfMyHandle(long currUserId) {
            if (notExistCardType(currUserId, CardTypeEnum.WF_MY_HANDLE)) {
                // 创建一条待办任务记录
                createDefaultByCardType(currUserId, CardTypeEnum.WF_MY_HANDLE, "待办任务");
            }
        }

        private boolean notExistCardType(long userId, CardTypeEnum cardType) {
            return !existCardType(userId, cardType);
        }


        /**
         * Counts only undeleted cards of the given type created by the given user.
         */
        private boolean existCardType(long userId, CardTypeEnum cardType) {
            QFilter userFilter = new QFilter(CREATOR, "=", userId);
            QFilter cardTypeFilter = new QFilter(TYPE, "=", cardType.toString());
            QFilter deletedFilter = new QFilter(DELETED, "=", Boolean.FALSE);
            QFilter[] filters = {userFilter, cardTypeFilter, deletedFilter};
            return ORM.create().exists("bos_nocode_card", filters);
        }

        /**
         * Only the frequently-used-app card gets the default config JSON. Other types store an
         * empty string, which convertConfigField later turns into an empty map.
         */
        private void createDefaultByCardType(long userId, CardTypeEnum cardType, String title) {
            DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_card");
            saveObj.set(TITLE, title);
            saveObj.set(TYPE, cardType.toString());
            saveObj.set(CREATOR, userId);
            saveObj.set(DELETED, Boolean.FALSE);
            if (cardType == CardTypeEnum.FREQUENTLY_USED_APP) {
                saveObj.set(CONFIG, SerializationUtils.toJsonString(getFrequentlyUsedAppDefaultConfig()));
            } else {
                saveObj.set(CONFIG, "");
            }
            SaveServiceHelper.save(saveObj.getDataEntityType(), new DynamicObject[]{saveObj});
        }

        private void populateData(List<Map<String, Object>> rows) {
            rows.forEach(CardServiceImpl::populateData);
        }


        /**
         * 获取过滤条件
         */
        @NotNull
        private List<QFilter> getQFilter(CardQueryDTO queryDto) {
            // Translates the request filter for the card entity; the returned list is mutable.
            QFilter[] filterArray = FilterUtil.getQFilters("bos_nocode_card", queryDto.getFilter());
            List<QFilter> filterList = Lists.newArrayList(filterArray);
            return filterList;
        }

        /**
         * Parses each row's config, then does three bulk lookups over all card ids instead of one
         * per row: schema ids, the current user's favourites, and reference counts. A card with 3
         * cardref rows gets refCount 3 and one with none gets 0L. The value stays a Long, which
         * sort's long cast relies on.
         */
        private static void addExtendedField(List<Map<String, Object>> cardRows) {
            List<Long> cardIds = cardRows.stream().map(row -> (Long) row.get(ID)).collect(Collectors.toList());
            // 添加config的结构体
            for (Map<String, Object> cardRow : cardRows) {
                convertConfigField(cardRow);
            }
            // 附加使用的schemaId信息
            addSchemaField(cardIds, cardRows);
            // 附加当前用户是否收藏、被引用次数（排序依据）
            QFilter collectFilter = new QFilter(CARD_ID, "in", cardIds).and(USER_ID, "=", RequestContext.get().getCurrUserId());
            Set<Long> collected = Arrays.stream(BusinessDataServiceHelper.load("bos_nocode_cardcollect", CARD_ID, collectFilter.toArray()))
                    .map(e -> e.getLong(CARD_ID)).collect(Collectors.toSet());
            Map<Long, Long> refCounts = Arrays.stream(BusinessDataServiceHelper.load("bos_nocode_cardref", CARD_ID,
                    new QFilter(CARD_ID, "in", cardIds).toArray())).collect(Collectors.groupingBy(e -> e.getLong(CARD_ID), Collectors.counting()));
            cardRows.forEach(row -> row.put(COLLECTED, collected.contains((Long) row.get(ID))));
            cardRows.forEach(row -> row.put(REF_COUNT, refCounts.getOrDefault((Long) row.get(ID), 0L)));
        }

        /**
         * The repository map is keyed by the id as a string, so the Long id is converted before
         * lookup; cards with no schema get an empty list.
         */
        private static void addSchemaField(List<Long> cardIds, List<Map<String, Object>> cardRows) {
            Map<String, List<Long>> cardId2SchemaIds = CARD_REPOSITORY.getCardId2SchemaIds(cardIds);
            for (Map<String, Object> cardRow : cardRows) {
                Long id = (Long) cardRow.get(ID);
                cardRow.put("schemaIds", cardId2SchemaIds.getOrDefault(id + "", new ArrayList<>(0)));
            }
        }

        /**
         * Returns the ids, as strings, of cards referenced by the current user's active schema.
         */
        @NotNull
        private static List<String> getUsedCardIds() {
            long schemaId = CardSchemaService.create().getActiveSchemaId(RequestContext.get().getCurrUserId());
            QFilter schemaIdFilter = new QFilter("schemaid", "=", schemaId);
            DynamicObject[] cardRefObjs = BusinessDataServiceHelper.load("bos_nocode_cardref", "cardid", schemaIdFilter.toArray());
            return Arrays.stream(cardRefObjs).map(e -> e.getString("cardid")).collect(Collectors.toList());
        }

        public static void convertConfigJson2Object(List<Map<String, Object>> rows) {
            rows.forEach(CardServiceQueryImpl::convertConfigField);
        }

        /**
         * Replaces the JSON string in config with a map, using an empty map for blank or missing
         * config. It must run only once per row, because a second call casts the map to String and
         * throws.
         */
        public static void convertConfigField(Map<String, Object> row) {
            String config = (String) row.get(CONFIG);
            if (StringUtils.isBlank(config)) {
                row.put(CONFIG, new HashMap<>(0));
            } else {
                row.put(CONFIG, SerializationUtils.fromJsonString(config, Map.class));
            }
        }

        /**
         * With onlydata=true each row is replaced by its data map, which is empty when data was
         * not populated. totalCount is the number of rows returned.
         */
        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows, RestApiQueryParam param) {
            if (onlyData(param)) {
                rows = rows.stream().map(row -> (Map<String, Object>) row.getOrDefault(DATA, new HashMap<>(0))).collect(Collectors.toList());
            }
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            result.setTotalCount(rows.size());
            return response;
        }

        /**
         * Loads undeleted cards among the given ids; unless page is true, only cards the current
         * user created are included. The rows are enriched like the main query but keep the order
         * of cardIds instead of being sorted. Data is filled for undeleted rows when withdata
         * allows. No match returns an empty list.
         */
        public List<Map<String, Object>> getCardInfo(Object[] cardIds, RestApiQueryParam param, boolean page) {
            long currUserId = RequestContext.get().getCurrUserId();
            Set<String> selectSet = Sets.newHashSet(ID, TITLE, TYPE, CONFIG, IMAGE, DELETED, APP, FORM);
            QFilter deletedFilter = new QFilter(DELETED, "=", false);
            ArrayList<QFilter> filters = Lists.newArrayList(deletedFilter);
            QFilter idFilter = new QFilter(ID, "in", cardIds);
            filters.add(idFilter);
            // 非页面卡片仅查询当前用户创建的卡片
            if (!page) {
                QFilter creatorFilter = new QFilter(CREATOR, "=", currUserId);
                filters.add(creatorFilter);
            }

            DynamicObject[] cards = BusinessDataServiceHelper.load("bos_nocode_card", "title,type,config,deleted,app,form,image", filters.toArray(new QFilter[0]));
            if (cards.length == 0) {
                return new ArrayList<>(0);
            }
            List<Map<String, Object>> cardInfos = PropertyHandleUtil.toMapListRoot("bos_nocode_card", "$", cards, selectSet);
            addExtendedField(cardInfos);
            handleInvalidCard(cardInfos);
            rebuildConfigInfo(cardInfos);
            cardInfos = sortByIds(cardInfos, cardIds);

            boolean withData = withData(param);
            if (withData) {
                cardInfos.stream().filter(c -> ! (Boolean) c.get(DELETED)).forEach(CardServiceImpl::populateData);
            }
            return cardInfos;
        }

        /**
         * A missing or empty flag means true; otherwise Boolean.parseBoolean decides, so "TRUE" is
         * true and "yes" is false.
         */
        private static boolean withData(RestApiQueryParam param) {
            String withData = (String) param.getRequest().getHttpQueryString().get(WITH_DATA);
            return StringUtils.isEmpty(withData) || Boolean.parseBoolean(withData);
        }

        /**
         * Boolean.parseBoolean returns false for null, so a missing flag means false.
         */
        private static boolean onlyData(RestApiQueryParam param) {
            String onlyData = (String) param.getRequest().getHttpQueryString().get(ONLY_DATA);
            return Boolean.parseBoolean(onlyData);
        }

        /**
         * Reorders rows to follow cardIds, skipping ids with no row. Lookup uses equals, so ids
         * must have the same type as the row ids, which addExtendedField reads as Long. Duplicate
         * row ids make Collectors.toMap throw IllegalStateException.
         */
        private static List<Map<String, Object>> sortByIds(List<Map<String, Object>> cardInfo, Object[] cardIds) {
            Map<Object, Map<String, Object>> id2Object = cardInfo.stream().collect(Collectors.toMap(e -> e.get(ID), Function.identity()));
            List<Map<String, Object>> sortedCardInfoList = new ArrayList<>(cardInfo.size());
            for (Object cardId : cardIds) {
                Map<String, Object> card = id2Object.get(cardId);
                if (Objects.nonNull(card)) {
                    sortedCardInfoList.add(card);
                }
            }
            return sortedCardInfoList;
        }

        /**
         * Long.parseLong throws NumberFormatException for a non-numeric id.
         */
        public static boolean existCard(String cardId) {
            QFilter[] filters = new QFilter(ID, "=", Long.parseLong(cardId)).and(new QFilter(DELETED, "=", Boolean.FALSE)).toArray();
            return ORM.create().exists("bos_nocode_card", filters);
        }
    }

    public static class CardServiceDeleteImpl implements DeleteRestApiService {

        /**
         * Requires a non-empty filter and at least one matching primary key. For each card it
         * reads the container type: no container or type 0 lets only the creator delete, and type
         * 1, a page card, needs a pageId query parameter and app management rights. Permitted
         * cards are marked deleted and saved; refused ones become failed items without stopping
         * the loop.
         */
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters((RestApiParam) param);
            QFilter[] filters = qFilterPair.getValue();
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.LoadKDString("删除操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            long start = System.currentTimeMillis();

            // Primary keys come from the request's form id with the query limit set to
            // Integer.MAX_VALUE, and each is then loaded as a card.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
            }
            // A result as large as the query limit is rejected rather than processed in part.
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager.LoadKDString("要删除的数据超过最大值 %i, 请修改删除条件", "DeleteApiServiceImpl_1"), Integer.MAX_VALUE);
            }
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
            long uid = RequestContext.get().getCurrUserId();
            for (Object pkId : pkIds) {
                DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(pkId, "bos_nocode_card");
                // Only the type and pageid of one container row are read; a card with no container
                // row is handled as type 0.
                DynamicObject container = QueryServiceHelper.queryOne("bos_nocode_cardcontainer", TYPE + ",pageid", new QFilter(CARD_ID, "=", pkId).toArray());
                int type = container == null ? 0 : container.getInt(TYPE);
                if (type == 0) {
                    DynamicObject creater = updateObj.getDynamicObject("creater");
                    long createrId = creater.getLong("id");
                    if (uid != createrId) {
                        addNotCreatorError(resultsData, pkId);
                        continue;
                    }
                } else if (type == 1) { //页面中的卡片
                    // The query-string pageId is only checked for presence; the permission check
                    // below uses the page stored on the container.
                    String pageId = (String)param.getRequest().getHttpQueryString().get("pageId");
                    if (pageId == null) {
                        RestBaseFilterItemData data = new RestBaseFilterItemData();
                        data.setId(String.valueOf(pkId));
                        data.setBillStatus(false);
                        data.getErrors().add("pageId不能为空");
                        resultsData.add(data);
                        continue;
                    }
                    String appid = MetadataDao.getAppIdByFormId(String.valueOf(container.get("pageid")));
                    boolean check = NoCodePermHelper.checkUserAppManageInNoCode(uid, appid);
                    if (!check) {
                        RestBaseFilterItemData data = new RestBaseFilterItemData();
                        data.setId(String.valueOf(pkId));
                        data.setBillStatus(false);
                        data.getErrors().add("权限不足");
                        resultsData.add(data);
                        continue;
                    }
                }
                // 逻辑删除
                updateObj.set(DELETED, Boolean.TRUE);
                SaveServiceHelper.update(updateObj);
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                data.setId(String.valueOf(pkId));
                data.setBillStatus(true);
                resultsData.add(data);
            }
            long endTime = System.currentTimeMillis();

            RestApiDeleteResult result = new RestApiDeleteResult();
            // Success and failure counts come from the per-card results, while totalCount is the
            // number of matched keys.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            // The overall status is true only when every card was deleted.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, endTime - start);
        }

        /**
         * Adds a failed result for a card the current user did not create; the caller then
         * continues with the next card.
         */
        private static void addNotCreatorError(List<RestBaseFilterItemData> resultsData, Object cardId) {
            RestBaseFilterItemData data = new RestBaseFilterItemData();
            data.setId(String.valueOf(cardId));
            data.setBillStatus(false);
            data.getErrors().add("仅允许创建人删除该卡片");
            resultsData.add(data);
        }

    }

}
