/*
 * Serves card layout records of the bos_nocode_cardcontainer entity through a REST-style API.
 * handle picks one of three nested services by the runtime type of the param. Each service works
 * in one of two scopes: a page scope, chosen when the request carries a pageId key, or a schema
 * scope tied to the current user's active schema from the shared CARD_SCHEMA_SERVICE. Save adds or
 * updates x/y/w/h per card, query loads a layout and joins it with card info from CardServiceImpl,
 * and delete removes matching containers one row at a time. The static ES pool runs schema
 * activation asynchronously for the query path.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetadataDao;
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
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.constant.CardTypeEnum;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaService;
import kd.bos.nocode.restapi.service.util.CardRefHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * CardContainerService
 **/
public class CardContainerServiceImpl {

    /**
     * Delete uses this as the starting schema id and as the lower bound for a valid active schema
     * id: a negative id is rejected, zero is accepted.
     */
    public static final long SYSTEM_USER_ID = 0;
    public static final String ACTIVE = "active";
    public static final String USER_ID = "userid";
    public static final String SCHEMA_ID = "schemaid";
    public static final String ID = "id";
    public static final String CARD_ID = "cardid";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String W = "w";
    public static final String H = "h";
    /**
     * Layout maps carry the card id under this key: save reads it from each layout item, and query
     * renames the stored cardid column to it.
     */
    public static final String I = "i";
    public static final String NAME = "name";
    /**
     * Evaluates to "cardid,x,y,w,h", the fields loaded when save looks up an existing container
     * row before overwriting its geometry.
     */
    public static final String SELECT_PROPERTIES = CARD_ID + ","
            + X + ","
            + Y + ","
            + W + ","
            + H;
    public static final String LAYOUT = "layout";
    public static final String CARD_INFO = "cardInfo";

    /**
     * Used here by activateSchema, so schema activation runs on a pool thread instead of the
     * request thread.
     */
    protected static final ExecutorService ES =
            ThreadPools.newCachedExecutorService("NoCode-CardSchemaService-Thread", 3, 6);

    /**
     * Shared by all three services; it supplies the active schema id, the edit check and schema
     * activation.
     */
    private static final CardSchemaService CARD_SCHEMA_SERVICE = CardSchemaService.create();

    /**
     * Checks save, then query, then delete, and casts the result to the caller's R without
     * checking it. A new service instance is built per call, and the services hold no fields, so
     * nothing carries over between calls. Any other param type throws a RestApiException.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            CardContainerSaveService saveService = new CardContainerSaveService();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        }
        if (param instanceof RestApiQueryParam) {
            CardContainerQueryService queryService = new CardContainerQueryService();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        }
        if (param instanceof RestApiDeleteParam) {
            CardContainerDeleteService deleteService = new CardContainerDeleteService();
            return (RestApiServiceData<R>) deleteService.execute((RestApiDeleteParam) param);
        }
        throw new RestApiException("请求不支持");
    }

    public static class CardContainerSaveService implements SaveRestApiService {

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> dataList = param.getDataList();
            // Each data map is saved by doSave and the per-item results are flattened in input
            // order; an exception from one map is rethrown and stops processing of the maps after
            // it.
            List<RestApiSaveItemData> saveItemDataList = dataList.stream().flatMap(data -> doSave(data).stream()).collect(Collectors.toList());
            return getSaveResultData(saveItemDataList, startTime);
        }

        private List<RestApiSaveItemData> doSave(Map<String, Object> data) {
            // requiresNew gives each data map its own transaction. On any exception it is marked
            // for rollback before wrapping, so every item of that map's layout is undone, not only
            // the failing one.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    // Only the presence of the key matters, so a pageId key with a null value
                    // still selects the page scope.
                    if (data.containsKey("pageId")) {
                        return savePageContainer(data);
                    }
                    return saveSchemaContainer(data);
                } catch (Exception e) {
                    h.markRollback();
                    throw new RestApiException("保存卡片容器失败", e);
                }
            }
        }

        /**
         * Checks manage permission on the app that owns the page before any write. It then finds
         * each item's container row by page id and card id, and creates one when none exists. A
         * card id that does not exist yields an error item and is skipped, while the other items
         * go on. A non-numeric pageId or card id makes Long.parseLong throw, which rolls back the
         * whole map in doSave.
         */
        private List<RestApiSaveItemData> savePageContainer(Map<String, Object> data) {
            List<Map<String, Object>> layout = (List<Map<String, Object>>) data.get("layout");
            String pageId = (String)data.get("pageId");
            String appId = MetadataDao.getAppIdByFormId(pageId);
            NoCodePermHelper.verifyManage(appId);
            List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(layout.size());
            for (Map<String, Object> item : layout) {
                String cardId = (String) item.get(I);
                QFilter filter = new QFilter("pageid", QFilter.equals, Long.parseLong(pageId));
                QFilter cardIdFilter = new QFilter(CARD_ID, QFilter.equals, Long.parseLong(cardId));
                QFilter[] qFilters = new QFilter[]{
                        filter,
                        cardIdFilter
                };
                // A null result marks this item as a new placement; otherwise the loaded row is
                // updated in place.
                DynamicObject saveObj = BusinessDataServiceHelper.loadSingle("bos_nocode_cardcontainer", SELECT_PROPERTIES, qFilters);
                boolean isAdd = Objects.isNull(saveObj);
                if (isAdd) {
                    if (!CardServiceImpl.CardServiceQueryImpl.existCard(cardId)) {
                        saveItemDataList.add(invalidCardId(cardId));
                        continue;
                    }
                    saveObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardcontainer");
                    saveObj.set(CARD_ID, cardId);
                    // Page-scoped rows are tied to the page id instead of a schema id.
                    saveObj.set("pageId", pageId);
                }
                // Coordinates are copied as given with no range checks; a missing key sets the
                // field to null.
                saveObj.set(X, item.get(X));
                saveObj.set(Y, item.get(Y));
                saveObj.set(W, item.get(W));
                saveObj.set(H, item.get(H));
                // One save per item, all inside the transaction opened by doSave for this map.
                SaveServiceHelper.save(new DynamicObject[]{saveObj});
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                apiSaveData.setId(cardId);
                apiSaveData.setBillStatus(true);
                apiSaveData.setType(isAdd ? "Add" : "Update");
                saveItemDataList.add(apiSaveData);
            }
            return saveItemDataList;
        }

        /**
         * Resolves the user's active schema and checks edit rights once, before any item is
         * written, so a refusal throws with nothing saved. Per item it does the same lookup and
         * add-or-update as the page variant, keyed by schema id instead of page id.
         */
        private List<RestApiSaveItemData> saveSchemaContainer(Map<String, Object> data) {
            List<Map<String, Object>> layout = (List<Map<String, Object>>) data.get("layout");
            long currUserId = RequestContext.get().getCurrUserId();
            List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(layout.size());
            long schemaId = CARD_SCHEMA_SERVICE.getActiveSchemaId(currUserId);
            if (!CARD_SCHEMA_SERVICE.canEdit(currUserId, schemaId)) {
                throw new RestApiException("没有权限编辑此视图中的卡片");
            }
            for (Map<String, Object> item : layout) {
                String cardId = (String) item.get(I);
                QFilter schemaIdFilter = new QFilter(SCHEMA_ID, QFilter.equals, schemaId);
                QFilter cardIdFilter = new QFilter(CARD_ID, QFilter.equals, Long.parseLong(cardId));
                QFilter[] qFilters = new QFilter[]{
                        schemaIdFilter,
                        cardIdFilter
                };
                DynamicObject saveObj = BusinessDataServiceHelper.loadSingle("bos_nocode_cardcontainer", SELECT_PROPERTIES, qFilters);
                boolean isAdd = Objects.isNull(saveObj);
                if (isAdd) {
                    if (!CardServiceImpl.CardServiceQueryImpl.existCard(cardId)) {
                        saveItemDataList.add(invalidCardId(cardId));
                        continue;
                    }
                    saveObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardcontainer");
                    saveObj.set(CARD_ID, cardId);
                    saveObj.set(SCHEMA_ID, schemaId);
                }
                saveObj.set(X, item.get(X));
                saveObj.set(Y, item.get(Y));
                saveObj.set(W, item.get(W));
                saveObj.set(H, item.get(H));
                SaveServiceHelper.save(new DynamicObject[]{saveObj});
                // Only a newly placed card gets a start-page reference; updates only move or
                // resize an existing one.
                if (isAdd) {
                    CardRefHelper.saveStartPageRef(currUserId, schemaId, Long.parseLong(cardId));
                }
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                apiSaveData.setId(cardId);
                apiSaveData.setBillStatus(true);
                apiSaveData.setType(isAdd ? "Add" : "Update");
                saveItemDataList.add(apiSaveData);
            }
            return saveItemDataList;
        }

        /**
         * Loads every bos_nocode_cardschema row of the user with only the active field, sets each
         * to false and writes them back in one update.
         */
        private void closeOtherSchema(long currUserId) {
            QFilter userIdFilter = new QFilter(USER_ID, QFilter.equals, currUserId);
            DynamicObject[] activeObjs = BusinessDataServiceHelper.load("bos_nocode_cardschema", ACTIVE, userIdFilter.toArray());
            Arrays.stream(activeObjs).forEach(e -> e.set(ACTIVE, false));
            SaveServiceHelper.update(activeObjs);
        }

        /**
         * Reports a bad card id as a failed item (billStatus false, type Add, one row message)
         * instead of throwing, so the rest of the same layout still saves.
         */
        private RestApiSaveItemData invalidCardId(String cardId) {
            RestApiSaveRowErrorData errorData = new RestApiSaveRowErrorData();
            Set<String> msg = new HashSet<>(1);
            msg.add("卡片ID无效");
            errorData.setRowMsg(msg);
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            apiSaveData.setId(cardId);
            apiSaveData.setBillStatus(false);
            apiSaveData.setType("Add");
            apiSaveData.getErrors().add(errorData);
            return apiSaveData;
        }

        /**
         * Elapsed time is end minus start in milliseconds, e.g. a start of 1000 and an end of 1250
         * gives 250.
         */
        private RestApiServiceData<RestApiSaveResult> getSaveResultData(List<RestApiSaveItemData> saveItemDataList, long startTime) {
            RestApiSaveResult result = new RestApiSaveResult(saveItemDataList);
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, endTime - startTime);
        }
    }

    public static class CardContainerQueryService implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();

            QFilter filter;
            // Scope comes from whether the query string has a pageId key; without it a schemaId
            // parameter is expected.
            boolean page = param.getRequest().getHttpQueryString().containsKey("pageId");

            if (page) {
                String pageId = (String) param.getRequest().getHttpQueryString().get("pageId");
                // Rejects a null or empty pageId before it reaches Long.parseLong.
                if (!StringUtils.isNotEmpty(pageId)) {
                    throw new RestApiException("page id 不能为空");
                }
                // View permission is checked only for pages outside the template apps. A page with
                // no entity metadata gives a null app id, which is looked up in that set as is.
                if (!NcEntityTypeUtil.queryTemplateAppIds().contains(getAppIdByFormId(pageId))) {
                    NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.view, pageId);
                }
                filter = new QFilter("pageId", QFilter.equals, Long.parseLong(pageId));
            } else {
                // A missing schemaId makes Long.parseLong(null) throw a NumberFormatException.
                String schemaIdStr = (String) param.getRequest().getHttpQueryString().get("schemaId");
                long schemaId = Long.parseLong(schemaIdStr);
                // Activation is fired and not awaited, so the load below goes ahead at once, and a
                // failure in activation is not reported by this request.
                activateSchema(schemaId);
                filter = new QFilter(SCHEMA_ID, QFilter.equals, Long.valueOf(schemaId));
            }
            // The same set is both the select list and the field set handed to toMapListRoot; its
            // iteration order does not matter for a property list.
            Set<String> selectSet = Sets
                    .newHashSet(CARD_ID,
                            X,
                            Y,
                            W,
                            H);
            String selectProperties = String.join(",", selectSet);
            DynamicObject[] rows =
                    BusinessDataServiceHelper.load("bos_nocode_cardcontainer", selectProperties, filter.toArray());
            List<Map<String, Object>> layout = PropertyHandleUtil
                    .toMapListRoot("bos_nocode_cardcontainer", "$", rows, selectSet);
            // After renaming, each layout entry has the save-input shape {i, x, y, w, h}.
            formatFields(layout);
            // Card ids keep layout order and go to getCardInfo with the page flag.
            Object[] cardIds = layout.stream().map(e -> e.get(I)).toArray();
            List<Map<String, Object>> cardInfos = new CardServiceImpl.CardServiceQueryImpl()
                    .getCardInfo(cardIds, param, page);
            // When the counts differ, layout entries with no matching card info are dropped, e.g.
            // layout ids 1, 2, 3 with info for 1 and 3 leaves entries 1 and 3. Matching uses
            // equals, so ids in both lists must have the same Java type.
            if (cardInfos.size() != layout.size()) {
                List<Object> existIds = cardInfos.stream().map(e -> e.get(ID)).collect(Collectors.toList());
                layout.removeIf(e -> !existIds.contains(e.get(I)));
            }
            // Collectors.toMap throws IllegalStateException if two card infos share an id.
            Map<Object, Map<String, Object>> id2CardInfo = cardInfos.stream().collect(Collectors.toMap(e -> e.get(ID), Function.identity()));
            layout.forEach(e -> populateSizeInfo(id2CardInfo, e));

            // The response holds a single row with two keys, layout and cardInfo.
            Map<String, Object> resultMap = new HashMap<>(2);
            resultMap.put(LAYOUT, layout);
            resultMap.put(CARD_INFO, cardInfos);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(resultMap), startTime, endTime);
        }

        /**
         * Returns null when no entity metadata exists for the form id, instead of throwing.
         */
        private String getAppIdByFormId(String formId) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
            if (dt != null) {
                return dt.getAppId();
            }
            return null;
        }

        /**
         * Adds minW, maxW and minH from the card's CardTypeEnum constant to its layout entry; no
         * maxH is set. Entries with no card info are left unchanged. A type that names no constant
         * makes valueOf throw IllegalArgumentException.
         */
        private void populateSizeInfo(Map<Object, Map<String, Object>> id2CardInfo, Map<String, Object> e) {
            Map<String, Object> cardInfo = id2CardInfo.get(e.get(I));
            if (Objects.nonNull(cardInfo)) {
                String type = (String) cardInfo.get("type");
                CardTypeEnum cardTypeEnum = CardTypeEnum.valueOf(type);
                e.put("minW", cardTypeEnum.getMinW());
                e.put("maxW", cardTypeEnum.getMaxW());
                e.put("minH", cardTypeEnum.getMinH());
            }
        }

        /**
         * Builds the same response shape as execute, with empty layout and cardInfo lists.
         */
        @NotNull
        private RestApiServiceData<RestApiQueryResult> getEmptyCardList(long startTime) {
            Map<String, Object> resultMap = new HashMap<>(2);
            resultMap.put(LAYOUT, new ArrayList<>(0));
            resultMap.put(CARD_INFO, new ArrayList<>(0));
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(resultMap), startTime, endTime);
        }

        /**
         * The current user id is read inside the task, on the pool thread.
         */
        private void activateSchema(long schemaId) {
            CompletableFuture.runAsync(() -> CARD_SCHEMA_SERVICE.activate(RequestContext.get().getCurrUserId(), schemaId), ES);
        }

        private static void formatFields(List<Map<String, Object>> layout) {
            layout.forEach(CardContainerQueryService::formatField);
        }

        /**
         * remove returns the stored card id, which is put back under i; a row without cardid ends
         * up with i set to null. The entity id is dropped from the output.
         */
        private static Map<String, Object> formatField(Map<String, Object> e) {
            e.put(I, e.remove(CARD_ID));
            e.remove(ID);
            return e;
        }

        /**
         * The result map is wrapped as the only row of the query result.
         */
        private RestApiResponse<RestApiQueryResult> getQueryResponse(Map<String, Object> resultMap) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(Lists.newArrayList(resultMap));
            return response;
        }
    }

    public static class CardContainerDeleteService implements DeleteRestApiService {
        /**
         * Same value as the outer ID and hides it inside this class.
         */
        static final String ID = "id";

        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            // Only the filter array of the pair is used; its Boolean is ignored.
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();

            // An empty condition is refused so a delete cannot match every container in the scope.
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.LoadKDString("删除操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            long start = System.currentTimeMillis();
            long userId = RequestContext.get().getCurrUserId();
            // The request body is cast to a Map, and the pageId key decides the scope, as in save.
            boolean page = ((Map<String, Object>)param.getRequest().getData()).containsKey("pageId");
            // Stays 0 in page scope; it is only read by deleteStartPageRef in schema scope.
            long schemaId = SYSTEM_USER_ID;
            QFilter schemaIdFilter;


            if (page) {
                String pageId = (String) ((Map<String, Object>)param.getRequest().getData()).get("pageId");
                String appid =  MetadataDao.getAppIdByFormId(pageId);
                NoCodePermHelper.verifyManage(appid);
                schemaIdFilter = new QFilter("pageid", QFilter.equals, Long.parseLong(pageId));

            } else {

                // 当前用户选中的schema
                schemaId = CARD_SCHEMA_SERVICE.getActiveSchemaId(userId);
                // A negative id means no schema is selected; zero passes.
                if (schemaId < SYSTEM_USER_ID) {
                    throw new RestApiException("当前没有选中的视图");
                }
                if (!CARD_SCHEMA_SERVICE.canEdit(userId, schemaId)) {
                    throw new RestApiException("没有权限编辑此视图中的卡片");
                }
                schemaIdFilter = new QFilter(SCHEMA_ID, QFilter.equals, schemaId);

            }

            // The scope filter is added to the caller's filters, so only rows in this page or
            // schema can match.
            List<QFilter> filterList = Lists.newArrayList(filters);
            filterList.add(schemaIdFilter);
            filters = filterList.toArray(new QFilter[0]);
            // Primary keys are queried on param.getFormId(), while rows are loaded and deleted on
            // bos_nocode_cardcontainer below.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            // No match throws instead of returning a zero-count result.
            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
            }
            // A result of exactly the query limit is refused instead of deleting that many rows.
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(
                        ResManager.LoadKDString("要删除的数据超过最大值 %i, 请修改删除条件", "DeleteApiServiceImpl_1"),
                        Integer.MAX_VALUE);
            }
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
            for (Object pkId : pkIds) {
                QFilter qFilter = new QFilter(ID, QFilter.equals, pkId);
                // Each row is loaded by primary key to read its card id and type before deletion.
                DynamicObject delObj = BusinessDataServiceHelper.loadSingle(pkId, "bos_nocode_cardcontainer");
                long cardId = delObj.getLong(CARD_ID);
                int type = delObj.getInt("type");

                // Rows of type 1 can only be removed in page scope. The throw happens mid-loop,
                // after earlier rows were deleted in their own transactions.
                if (type == 1 && !page) {
                    throw new RestApiException("pageId不能为空");
                }

                // Each row gets its own transaction, so the container delete and its follow-up
                // step succeed or roll back together; a failure rolls back this row and aborts the
                // loop.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        DeleteServiceHelper.delete("bos_nocode_cardcontainer", new QFilter[]{qFilter});
                        // Page scope deletes the card record itself; schema scope keeps the card
                        // and removes only the user's start-page reference.
                        if (page) {
                            DeleteServiceHelper.delete("bos_nocode_card", new QFilter[]{new QFilter(ID, QFilter.equals, cardId)});
                        } else {
                            CardRefHelper.deleteStartPageRef(userId, schemaId, cardId);
                        }
                    } catch (Exception e) {
                        h.markRollback();
                        throw new RestApiException("移除卡片失败", e);
                    }
                }

                RestBaseFilterItemData data = new RestBaseFilterItemData();
                data.setId(String.valueOf(cardId));

                data.setBillStatus(Boolean.TRUE);  //用于返回是否删除成功
                resultsData.add(data);
            }
            long endTime = System.currentTimeMillis();
            RestApiDeleteResult result = new RestApiDeleteResult();
            // Every item is added with billStatus true, so whenever this point is reached the fail
            // count is 0 and the success count equals the row count.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            // The reported filter text includes the added scope filter.
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);

            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            // Overall status is true only if every item succeeded.
            return RestApiServiceData
                    .of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, endTime - start);
        }
    }
}
