/*
 * Routes list-view REST requests by the runtime type of their parameter to inner save, query and
 * delete handlers, all of which share one ListSchemaService for record work. Save either reorders
 * the current user's schemas when the URL ends with "sort", or adds, copies or updates each
 * submitted item. Query returns the current user's rows for one form. Delete first resolves
 * primary keys from the request filters, then deletes them one at a time. In the item-wise save
 * and delete paths, each item's exception is caught and reported in the result, and the overall
 * status is true only when every item succeeded.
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
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 列表视图接口
 *
 */
public class ListSchemaApiServiceImpl {
    /**
     * Used only at debug level, to record per-item exceptions before they are turned into error
     * rows.
     */
    private static final Log log = LogFactory.getLog(ListSchemaApiServiceImpl.class);


    /**
     * 表单ID
     */
    public static final String FORM_ID = "formId";
    /**
     * 排序
     */
    public static final String SORT = "sort";
    /**
     * 方案id列表
     */
    public static final String SCHEMA_IDS = "schemaIds";
    /**
     * 用户ID
     */
    public static final String USER_ID = "userId";
    /**
     * 方案id
     */
    public static final String SCHEMA_ID = "schemaId";
    /**
     * 排序序号
     */
    public static final String INDEX = "index";


    /**
     * Shared by the inner handlers; they are non-static inner classes, so they reach it through
     * the enclosing instance.
     */
    private final ListSchemaService listSchemaService = ListSchemaService.create();

    /**
     * A new handler is built on each call, chosen by the parameter's runtime type. The unchecked
     * cast relies on the caller choosing R to match that handler's result: RestApiSaveResult,
     * RestApiQueryResult or RestApiDeleteResult. Any other parameter type raises RestApiException.
     */
    @SuppressWarnings("unchecked")
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            ListSchemaSaveApiServiceImpl saveService = new ListSchemaSaveApiServiceImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            ListSchemaQueryApiServiceImpl queryService = new ListSchemaQueryApiServiceImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            ListSchemaDeleteApiServiceImpl deleteService = new ListSchemaDeleteApiServiceImpl();
            return (RestApiServiceData<R>) deleteService.execute((RestApiDeleteParam) param);
        } else {
            throw new RestApiException("请求不支持");
        }
    }

    /**
     * Handles saves item by item. Each item gets a RestApiSaveItemData entry, so the result list
     * keeps the same order and length as the request's data list.
     */
    private class ListSchemaSaveApiServiceImpl implements SaveRestApiService {
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            // A URL ending in "sort" switches the whole request into reordering mode. The data
            // items are then read as formId/schemaIds pairs, not as schema records.
            if (param.getRequest().getUrl().endsWith(SORT)) {
                return sortSchema(param);
            }
            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> saveItemDataList = new ArrayList<>(dataList.size());
            for (Map<String, Object> dataItem : dataList) {
                // A non-empty "id" string means update. Otherwise a non-empty copySchemaId means
                // copy, and anything else means add.
                boolean existPkId = existPkId(dataItem);
                DynamicObject schemaObj;
                try {
                    if (!existPkId) {
                        String copySchemaId = (String) dataItem.get("copySchemaId");
                        if (StringUtils.isEmpty(copySchemaId)) {
                            schemaObj = listSchemaService.add(dataItem);
                        } else {
                            schemaObj = listSchemaService.copy(dataItem);
                        }
                    } else {
                        schemaObj = listSchemaService.update(dataItem);
                    }
                } catch (Exception e) {
                    // Catching here lets one bad item become an error row while the loop goes on
                    // with the remaining items.
                    log.debug("保存列表视图信息异常：{}", e.getMessage(), e);
                    RestApiSaveItemData apiSaveData = getErrorSaveItemData(dataItem, existPkId, e);
                    saveItemDataList.add(apiSaveData);
                    continue;
                }

                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                // The returned id is the saved object's primary key, so an added or copied item
                // reports its newly assigned id.
                apiSaveData.setId(String.valueOf(schemaObj.getPkValue()));
                apiSaveData.setBillStatus(true);
                apiSaveData.setType(existPkId ? "Update" : "Add");

                saveItemDataList.add(apiSaveData);
            }
            return getSaveResultData(saveItemDataList, startTime);
        }

        /**
         * For each item, this loads the current user's bos_nocode_userschema rows for the item's
         * form. Each row's index is set to the position of its schemaId in the submitted
         * schemaIds. Example: schemaIds ["7","3"] gives schema 7 index 0 and schema 3 index 1,
         * while a loaded schema missing from the list gets -1 from indexOf. Rows are saved once
         * per item.
         */
        private RestApiServiceData<RestApiSaveResult> sortSchema(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            long userId = RequestContext.get().getCurrUserId();
            for (Map<String, Object> dataItem : param.getDataList()) {
                //排序
                String formId = (String) dataItem.get(FORM_ID);
                List<String> schemaIds = (List<String>) dataItem.get(SCHEMA_IDS);
                QFilter userFilter = new QFilter(USER_ID, "=", userId);
                QFilter formFilter = new QFilter(FORM_ID, "=", formId);
                QFilter[] filters = new QFilter[]{formFilter, userFilter};
                DynamicObject[] schemas = BusinessDataServiceHelper.load("bos_nocode_userschema", "schemaId,index", filters);
                for (DynamicObject schema : schemas) {
                    long schemaId = schema.getLong(SCHEMA_ID);
                    // Appending "" turns the long into a String so it can match the String entries
                    // of schemaIds. Passing the long directly would never match.
                    schema.set(INDEX, schemaIds.indexOf(schemaId + ""));
                }
                SaveServiceHelper.save(schemas);
            }
            // No item entries are collected, so the empty list makes getSaveResultData report
            // success.
            return getSaveResultData(new ArrayList<>(), startTime);
        }

        private boolean existPkId(Map<String, Object> dataItem) {
            final String id = (String) dataItem.get("id");
            return StringUtils.isNotEmpty(id);
        }

        @NotNull
        private RestApiSaveItemData getErrorSaveItemData(Map<String, Object> dataItem, boolean existPkId, Exception e) {
            RestApiSaveRowErrorData errorData = new RestApiSaveRowErrorData();

            // A one-element set holding the exception message, which becomes the row's error text.
            final Set<String> msg = new HashSet<>(1);
            msg.add(e.getMessage());
            errorData.setRowMsg(msg);

            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            // An item being added has no id yet, so its error entry carries an empty string.
            apiSaveData.setId(existPkId ? (String) dataItem.get("id") : "");
            apiSaveData.setBillStatus(false);
            apiSaveData.setType(existPkId ? "Update" : "Add");
            apiSaveData.getErrors().add(errorData);
            return apiSaveData;
        }

        /**
         * Wraps the item list in a response. Status is true only when every item's billStatus is
         * true, so an empty list counts as success because allMatch on an empty stream is true.
         * Elapsed time is endTime minus startTime in milliseconds.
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

    /**
     * Returns every list view the service yields for the current user and the formId taken from
     * the URL query string.
     */
    private class ListSchemaQueryApiServiceImpl implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {

            long startTime = System.currentTimeMillis();
            long userId = RequestContext.get().getCurrUserId();
            //获取url参数中的formId
            String formId = (String) param.getRequest().getHttpQueryString().get(FORM_ID);

            List<Map<String, Object>> rows = listSchemaService.get(userId, formId);
            long endTime = System.currentTimeMillis();
            // This overload of ofTrue takes start and end times separately, unlike the save path,
            // which passes a computed duration.
            return RestApiServiceData.ofTrue(getQueryResponse(rows), startTime, endTime);

        }

        private RestApiResponse<RestApiQueryResult> getQueryResponse(final List<Map<String, Object>> rows) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            // The total count equals the number of returned rows; no paging is applied here.
            result.setTotalCount(rows.size());
            return response;
        }
    }

    /**
     * Deletes list views matched by the request's filters, one primary key at a time, and collects
     * a success or failure entry per key.
     */
    private class ListSchemaDeleteApiServiceImpl implements DeleteRestApiService {
        @Override
        @SuppressWarnings("unchecked")
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            // Only the filter array from the pair is used; its Boolean is not read here.
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);

            QFilter[] filters = qFilterPair.getValue();
            // An empty filter array is rejected, so a delete can never run without conditions and
            // match every record.
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.LoadKDString("删除操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            long start = System.currentTimeMillis();
            // Queries primary keys of the parameter's form, capped at Integer.MAX_VALUE. Hitting
            // exactly that cap is treated as too many and raises an exception before anything is
            // deleted.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);

            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
            }
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager.LoadKDString("要删除的数据超过最大值 %i，请修改删除条件", "DeleteApiServiceImpl_1"), Integer.MAX_VALUE);
            }

            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
            for (Object pkId : pkIds) {
                try {
                    // Each key is cast to Long before deletion. A failure is recorded for that key
                    // with the exception message, and the loop goes on.
                    listSchemaService.delete((Long) pkId);
                    RestBaseFilterItemData data = new RestBaseFilterItemData();
                    data.setId(String.valueOf(pkId));
                    data.setBillStatus(true);
                    resultsData.add(data);
                } catch (Exception e) {
                    log.debug("删除列表视图失败：{}", e.getMessage(), e);
                    RestBaseFilterItemData data = new RestBaseFilterItemData();
                    data.setId(String.valueOf(pkId));
                    data.setBillStatus(false);
                    data.getErrors().add(e.getMessage());
                    resultsData.add(data);
                }
            }
            long endTime = System.currentTimeMillis();
            RestApiDeleteResult result = new RestApiDeleteResult();

            // The success and fail counts partition resultsData, so together they equal
            // totalCount, which is the number of queried keys. The filters are echoed back as
            // text.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            // The overall status is true only when every key was deleted without an exception.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, endTime - start);
        }
    }
}
