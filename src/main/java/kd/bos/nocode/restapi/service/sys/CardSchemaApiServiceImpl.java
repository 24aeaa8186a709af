/*
 * Serves card-view REST requests by sending each parameter object, according to its runtime type,
 * to a fresh save, query or delete service; any other type raises an exception. All three inner
 * services are non-static and share the enclosing instance's CardSchemaService. Save handles each
 * data row on its own: it picks add, copy or update from the keys present, records a result per
 * row, and reports overall success only when every row succeeded. Query returns the current user's
 * card schemas. Delete turns the request's filters into primary keys and removes only the records
 * the current user created, reporting the rest as failed entries.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 卡片视图API服务实现
 *
 */
public class CardSchemaApiServiceImpl {

    private static final Log log = LogFactory.getLog(CardSchemaApiServiceImpl.class);
    /**
     * Key of the row id in save data maps. A non-empty value makes the row an update, and it is
     * echoed back as the id of a failed row.
     */
    public static final String ID = "id";


    /**
     * Built once per outer instance. The inner services reach it through their enclosing instance,
     * so they can only be created from a CardSchemaApiServiceImpl.
     */
    private final CardSchemaService cardSchemaService = CardSchemaService.create();

    /**
     * 卡片视图API服务入口
     *
     * @param param API入参
     * @param <T>   参数泛型
     * @param <R>   返回结果泛型
     * @return API返回数据
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        // Each branch creates a new service and casts its result to the caller's R. The caller
        // must expect the matching result type, such as RestApiSaveResult for a save parameter.
        if (param instanceof RestApiSaveParam) {
            CardSchemaSaveApiServiceImpl saveService = new CardSchemaSaveApiServiceImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        }

        if (param instanceof RestApiQueryParam) {
            CardSchemaQueryApiServiceImpl queryService = new CardSchemaQueryApiServiceImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        }

        if (param instanceof RestApiDeleteParam) {
            CardSchemaDeleteApiServiceImpl deleteService = new CardSchemaDeleteApiServiceImpl();
            return (RestApiServiceData<R>) deleteService.execute((RestApiDeleteParam) param);
        }

        throw new RestApiException("请求不支持");
    }


    /**
     * 保存API实现
     */
    public class CardSchemaSaveApiServiceImpl implements SaveRestApiService {

        public static final String OP_UPDATE = "update";
        public static final String OP_COPY = "copy";
        public static final String OP_ADD = "add";
        /**
         * Key naming the schema to copy from. It is consulted only when the row has no id.
         */
        public static final String COPY_SCHEMA_ID = "copySchemaId";

        /**
         * 卡片视图保存API服务实现
         *
         * @param param API参数
         * @return API返回数据
         */
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            // Start time for the elapsed milliseconds reported with the result.
            long startTime = System.currentTimeMillis();

            List<Map<String, Object>> dataList = param.getDataList();
            // One result entry is added per input row, in input order, whether the row succeeds or
            // fails.
            List<RestApiSaveItemData> saveItemDataList = new java.util.ArrayList<>(dataList.size());
            for (Map<String, Object> dataItem : dataList) {
                String saveType = getSaveType(dataItem);
                DynamicObject schemaObj;
                try {
                    switch (saveType) {
                        case OP_ADD:
                            schemaObj = cardSchemaService.addCardSchema(dataItem);
                            break;
                        case OP_UPDATE:
                            schemaObj = cardSchemaService.updateCardSchema(dataItem);
                            break;
                        case OP_COPY:
                            schemaObj = cardSchemaService.copyCardSchema(dataItem);
                            break;
                        default:
                            throw new RestApiException("参数异常：%s", SerializationUtils.toJsonString(dataItem));
                    }
                } catch (Exception e) {
                    log.debug("保存卡片视图信息异常：{}", e.getMessage(), e);
                    RestApiSaveItemData apiSaveData = getErrorSaveItemData(dataItem, e);
                    saveItemDataList.add(apiSaveData);
                    // 继续处理下一个
                    continue;
                }
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                // The returned id comes from the saved object's primary key, not the input. For
                // add and copy this is the new record's key.
                apiSaveData.setId(String.valueOf(schemaObj.getPkValue()));
                apiSaveData.setBillStatus(true);
                saveItemDataList.add(apiSaveData);
            }
            return getSaveResultData(saveItemDataList, startTime);
        }


        /**
         * 根据数据行参数获取保存类型
         *
         * @param dataItem 数据行参数
         * @return 保存类型
         */
        private String getSaveType(Map<String, Object> dataItem) {
            // These casts run before the try block in execute, so a non-String value here ends the
            // whole request rather than marking one row as failed.
            String id = (String) dataItem.get(ID);
            String copySchemaId = (String) dataItem.get(COPY_SCHEMA_ID);
            // An id takes precedence over copySchemaId. For example, {id:"5", copySchemaId:"7"}
            // gives update, {copySchemaId:"7"} gives copy, and a row where both are absent or
            // empty gives add.
            if (StringUtils.isNotEmpty(id)) {
                return OP_UPDATE;
            } else if (StringUtils.isNotEmpty(copySchemaId)) {
                return OP_COPY;
            } else {
                return OP_ADD;
            }
        }


        /**
         * 获取异常的API保存结果
         *
         * @param dataItem 数据行参数
         * @param e        异常信息
         * @return 异常的API保存结果
         */
        @NotNull
        private RestApiSaveItemData getErrorSaveItemData(Map<String, Object> dataItem, Exception e) {
            RestApiSaveRowErrorData errorData = new RestApiSaveRowErrorData();
            // The row error carries the single exception message as its message set.
            Set<String> msg = new HashSet<>(1);
            msg.add(e.getMessage());
            errorData.setRowMsg(msg);
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            // For a failed add or copy row there is usually no id, so the entry's id is whatever
            // the map holds, possibly null.
            apiSaveData.setId((String) dataItem.get(ID));
            apiSaveData.setBillStatus(false);
            apiSaveData.getErrors().add(errorData);
            return apiSaveData;
        }

        /**
         * 获取保存结果数据结构
         */
        private RestApiServiceData<RestApiSaveResult> getSaveResultData(List<RestApiSaveItemData> saveItemDataList, long startTime) {
            RestApiSaveResult result = new RestApiSaveResult(saveItemDataList);
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);
            long endTime = System.currentTimeMillis();
            // allMatch is true for an empty list, so a request with no rows reports success.
            boolean allMatch = saveItemDataList.stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, endTime - startTime);
            } else {
                // If any row failed, the response still carries every row's result, including the
                // successful ones, alongside the error status.
                return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), "操作失败", response, endTime - startTime);
            }
        }
    }


    /**
     * 查询API实现
     */
    public class CardSchemaQueryApiServiceImpl implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();

            // Rows are limited to schemas returned for the current user. The filters in the query
            // parameter are not applied here.
            long userId = RequestContext.get().getCurrUserId();
            List<Map<String, Object>> rows = cardSchemaService.getCardSchemas(userId);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(rows), startTime, endTime);
        }

        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            // Total count equals the number of rows returned, so there is no paging.
            result.setTotalCount(rows.size());
            return response;
        }
    }


    /**
     * 删除API实现
     */
    public class CardSchemaDeleteApiServiceImpl implements DeleteRestApiService {

        /**
         * Field on the card schema entity that references the creating user.
         */
        public static final String CREATER = "creater";

        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            // Only the filter array of the pair is used.
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            // Empty filters are rejected, so a delete can never match every record.
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.LoadKDString("删除操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            long start = System.currentTimeMillis();
            // Keys are queried on the request's form id with the largest possible limit.
            List<Object> pkIds =
                    QueryServiceHelper.queryPrimaryKeys(param.getFormId(),
                            filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
            }
            // If the query returned as many keys as the limit allows, the request is rejected and
            // nothing is deleted.
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager.LoadKDString("要删除的数据超过最大值 %i，请修改删除条件", "DeleteApiServiceImpl_1"), Integer.MAX_VALUE);
            }
            List<RestBaseFilterItemData> resultsData = new java.util.ArrayList<>(pkIds.size());
            for (Object pkId : pkIds) {
                // Each key is loaded individually from the card schema entity to read its creator.
                DynamicObject deleteObj = BusinessDataServiceHelper.loadSingle(pkId, "bos_nocode_cardschema");
                // 卡片视图的删除只能由创建人删除
                long currUserId = RequestContext.get().getCurrUserId();
                long creatorId = deleteObj.getDynamicObject(CREATER).getLong("id");
                // A key whose creator differs from the current user is recorded as failed and
                // skipped, while later keys are still processed.
                if (currUserId != creatorId) {
                    addNotCreatorError(resultsData, pkId);
                    continue;
                }

                // The key is cast to Long, so primary keys of another type would fail here.
                cardSchemaService.deleteCardSchema((Long) pkId);
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                data.setId(String.valueOf(pkId));
                data.setBillStatus(true);
                resultsData.add(data);
            }
            long endTime = System.currentTimeMillis();
            RestApiDeleteResult result = new RestApiDeleteResult();
            // Counts are derived from the per-key entries. For example, with 3 keys of which 1
            // belongs to another user: success 2, fail 1, total 3, and the overall flag is false.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            // The overall status is true only when every matched key was deleted.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, endTime - start);
        }

        /**
         * 添加不是创建人的错误信息
         */
        private void addNotCreatorError(List<RestBaseFilterItemData> resultsData, Object cardId) {
            // The failed entry keeps the key as a string together with a fixed message saying only
            // the creator may delete the view.
            RestBaseFilterItemData data = new RestBaseFilterItemData();
            data.setId(String.valueOf(cardId));
            data.setBillStatus(false);
            data.getErrors().add("仅允许创建人删除该视图");
            resultsData.add(data);
        }
    }
}
