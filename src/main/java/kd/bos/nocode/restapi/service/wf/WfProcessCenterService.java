/*
 * Serves the workflow process-center REST endpoints: handle sends a query parameter to the inner
 * query service and a save parameter to the inner save service, and each of these picks its action
 * from the end of the request URL. Queries return the current user's tasks, the task list
 * configuration, or the user's messages and message counts, all wrapped in a paged query result.
 * Tasks can optionally be enriched in parallel with each task's business record and list layout.
 * Saves apply approval actions to tasks, mark messages read, or withdraw process instances. Both
 * inner classes use the outer instance's data and message services, and task enrichment runs on
 * one static thread pool shared by all instances.
 */
package kd.bos.nocode.restapi.service.wf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kscript.exception.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfTaskActionEnum;
import kd.bos.nocode.ext.constant.WfTaskTypeEnum;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.ComparatorUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.wf.pojo.MessageInfo;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

public class WfProcessCenterService {

    private static final Log log = LogFactory.getLog(WfProcessCenterService.class);

    // 待办任务
    private static final String TASK = "task";

    // 待办任务的列表配置
    private static final String TASK_LIST_CONFIG = "task_list_config";

    // 待办任务查询中，是否携带业务数据的参数
    public static final String WITH_BUSINESS_DATA = "withBusinessData";

    // 待办任务中，数据部分
    public static final String TARGET_FORM_ID = "targetFormId";
    public static final String BUSINESS_KEY = "businessKey";
    public static final String LIST_ITEM_CONFIG = "listItemConfig";
    public static final String NUMBER = "number";
    public static final String NOCODE_BILLNO_FIELD = "nocodebillnofield";
    public static final String LIST_DATA = "listData";

    // 待办任务中，可能携带的参数
    public static final String TYPE = "type";

    // 待办任务数据加载错误时的属性名称
    public static final String TASK_DATA_ERROR_MESSAGE = "errMsg";

    public static final String MESSAGE = "message";

    /**
     * Static, so every WfProcessCenterService instance submits its task-enrichment work to this
     * one pool.
     */
    private static final ExecutorService executorService = ThreadPools.newCachedExecutorService("WfProcessCenterService-Thread", 2, 4);

    /**
     * Inner service classes are non-static and read these two fields through their enclosing
     * instance, so the inner classes must be created from a WfProcessCenterService object.
     */
    WfProcessDataService wfProcessCenterDataService = WfProcessDataService.create();
    NoCodeMessageService wfMessageService = NoCodeMessageService.create();

    /**
     * 处理流程中心接收到的请求（查询/操作）
     *
     * @param param 请求参数
     * @return 查询结果
     */
    public <T, R> RestApiServiceData<R> handle(final RestApiParam<T> param) {
        // Dispatch uses the runtime type of the parameter; the result is cast unchecked to the
        // caller's R, so R must match the service's result type (RestApiQueryResult or
        // RestApiSaveResult).
        if (param instanceof RestApiQueryParam) {
            WfProcessCenterQueryServiceImpl queryService = new WfProcessCenterQueryServiceImpl();
            return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiSaveParam) {
            WfProcessCenterSaveServiceImpl saveService = new WfProcessCenterSaveServiceImpl();
            return (RestApiServiceData<R>) saveService.execute((RestApiSaveParam) param);
        } else {
            throw new RestApiException("请求不支持");
        }
    }

    /**
     * 查询
     */
    public class WfProcessCenterQueryServiceImpl implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();

            String url = param.getRequest().getUrl();
            long currUserId = RequestContext.get().getCurrUserId();
            // Routing uses URL suffixes; "task_list_config" and "message_count" do not end with
            // "task" or "message", so the branches never overlap.
            if (url.endsWith(TASK)) {
                long total;
                List<Map<String, Object>> taskList;

                // 是否带有业务数据和列表数据（默认不带）
                boolean withBusinessData = Boolean.parseBoolean(param.getRequest().getHttpQueryString().get(WITH_BUSINESS_DATA));
                // When business data is requested, the page size is forced to 4 and the reported
                // total is the constant 4, not the real task count; with pageSize 4 that gives one
                // page, so lastPage is true for any pageNo of 1 or more.
                if (withBusinessData) {
                    // 带有业务数据时，最多查询前4条
                    total = 4;
                    param.setPage_size((int) total);
                } else {
                    // 不带业务数据时，查询总条数
                    total = getTaskCount(param);
                }
                taskList = getTaskList(param);

                if (withBusinessData) {
                    // Runs after the page has been fetched and fills each task map in place, so
                    // the same maps are returned as rows.
                    populateData(taskList);
                }

                long endTime = System.currentTimeMillis();
                return RestApiServiceData.ofTrue(getQueryResponse(taskList, param, total), startTime, endTime);
            } else if (url.endsWith(TASK_LIST_CONFIG)) {
                String type = param.getRequest().getHttpQueryString().get(TYPE);
                final WfTaskTypeEnum wfTaskType;
                // A missing or empty type parameter falls back to toHandle; any other value must
                // match an enum constant name exactly, or valueOf throws IllegalArgumentException.
                if (StringUtils.isEmpty(type)) {
                    wfTaskType = WfTaskTypeEnum.toHandle;
                } else {
                    wfTaskType = WfTaskTypeEnum.valueOf(type);
                }
                List<Map<String, Object>> taskListConfig = WfProcessUtils.getTaskListConfig(wfTaskType);
                long endTime = System.currentTimeMillis();
                // Total -1 marks the configuration as unpaged; getQueryResponse then computes a
                // totalPage of -0.0, so lastPage is true for any non-negative pageNo.
                return RestApiServiceData.ofTrue(getQueryResponse(taskListConfig, param, -1), startTime, endTime);
            } else if (url.endsWith("message")) {
                List<MessageInfo> allMessage = wfMessageService.getAllMessage(currUserId, param.getPage_no(), param.getPage_size());
                long total = wfMessageService.countAllMessage(currUserId);
                long endTime = System.currentTimeMillis();
                // Round-trips the MessageInfo list through JSON to turn each bean into a plain map
                // row.
                final List<Map<String, Object>> rows = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(allMessage), Map.class);
                return RestApiServiceData.ofTrue(getQueryResponse(rows, param, total), startTime, endTime);
            } else if (url.endsWith("message_count")) {
                String readType = param.getRequest().getHttpQueryString().get("readType");
                long total;
                // Only "unread" (in any letter case) counts unread messages; a missing or
                // different readType counts all of them, and the result carries the count with no
                // rows.
                if ("unread".equalsIgnoreCase(readType)) {
                    total = wfMessageService.countUnreadMessage(currUserId);
                } else {
                    total = wfMessageService.countAllMessage(currUserId);
                }
                long endTime = System.currentTimeMillis();
                return RestApiServiceData.ofTrue(getQueryResponse(new ArrayList<>(0), param, total), startTime, endTime);
            } else {
                throw new RestApiException("非法请求");
            }
        }

        private void populateData(List<Map<String, Object>> taskList) {
            // Starts one async job per task and join blocks until every job has ended;
            // doPopulateData catches its own exceptions, so a failing task records errMsg instead
            // of failing the whole request.
            CompletableFuture.allOf(taskList.stream()
                    .map(this::populateDataAsync)
                    .toArray(CompletableFuture[]::new)
            ).join();
        }

        private CompletableFuture<Void> populateDataAsync(Map<String, Object> task) {
            return CompletableFuture.runAsync(() -> doPopulateData(task), executorService);
        }

        /**
         * Each task map is written by exactly one pool thread. On success it gains listItemConfig,
         * listData and possibly nocodebillnofield; on any failure it keeps whatever was set before
         * the failure and gains errMsg.
         */
        private void doPopulateData(Map<String, Object> task) {
            String entityNumber = (String) task.get(TARGET_FORM_ID);
            String businessKey = (String) task.get(BUSINESS_KEY);
            try {
                // The entity is checked before the record, so a missing form and a deleted record
                // give different messages; a non-numeric businessKey throws NumberFormatException,
                // which the catch below turns into errMsg.
                if (!FormMetadataUtils.existByFormNumber(entityNumber)) {
                    throw new RestApiException("实体%s已不存在", entityNumber);
                } else if (!ORM.create().exists(entityNumber, new QFilter("id", "=", Long.parseLong(businessKey)).toArray())) {
                    throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
                }
                final List<Map<String, Object>> listItemConfig = ListConfigUtils.getListItemConfig(entityNumber);
                // Stored before loading the record, so the config is present even if loading fails
                // later; the same list object is later trimmed by removeBillNoField, so the
                // trimmed version is what the task holds.
                task.put(LIST_ITEM_CONFIG, listItemConfig);

                // 加载数据
                final DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(businessKey), entityNumber);
                Set<String> selectSet = ListConfigUtils.sureSelectSet(entityNumber);
                selectSet = ComparatorUtil.getSelect(selectSet);

                // Only one object is passed in, so the row for this task is element 0.
                final List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot(entityNumber, "$", new DynamicObject[]{dynObj}, selectSet);
                Map<String, Object> data = rows.get(0);

                // When the layout contains the bill-number field, that column is removed from the
                // layout and its value is moved out of the row data into its own top-level task
                // entry.
                if (existsBillNoField(listItemConfig)) {
                    removeBillNoField(listItemConfig);
                    task.put(NOCODE_BILLNO_FIELD, data.remove(NOCODE_BILLNO_FIELD));
                }

                task.put(LIST_DATA, data);
            } catch (Exception e) {
                task.put(TASK_DATA_ERROR_MESSAGE, e.getMessage());
                log.debug("获取待办任务数据出现异常：{}，entityNumber={}，businessKey={}", e.getMessage(), entityNumber, businessKey, e);
            }
        }

        private void removeBillNoField(List<Map<String, Object>> listItemConfig) {
            // Matches entries whose "number" equals the simple class name of NoCodeBillNoField,
            // ignoring case, the same test existsBillNoField uses.
            listItemConfig.removeIf(item -> NoCodeBillNoField.class.getSimpleName().equalsIgnoreCase((String) item.get(NUMBER)));
        }

        private boolean existsBillNoField(List<Map<String, Object>> listItemConfig) {
            return listItemConfig.stream().anyMatch(item -> NoCodeBillNoField.class.getSimpleName().equalsIgnoreCase((String) item.get(NUMBER)));
        }

        private long getTaskCount(RestApiQueryParam param) {
            long currUserId = RequestContext.get().getCurrUserId();
            String type = param.getRequest().getHttpQueryString().get(TYPE);
            // The type parameter is required here: a null type makes valueOf throw
            // NullPointerException and an unknown name throws IllegalArgumentException.
            WfTaskTypeEnum wfTaskType = WfTaskTypeEnum.valueOf(type);
            return wfProcessCenterDataService.getTaskCount(currUserId, wfTaskType);
        }

        private List<Map<String, Object>> getTaskList(RestApiQueryParam param) {
            long currUserId = RequestContext.get().getCurrUserId();
            String type = param.getRequest().getHttpQueryString().get(TYPE);
            WfTaskTypeEnum wfTaskType = WfTaskTypeEnum.valueOf(type);
            int pageNo = param.getPage_no();
            int pageSize = param.getPage_size();
            return wfProcessCenterDataService.getTaskList(currUserId, wfTaskType, pageNo, pageSize);
        }

        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows, RestApiQueryParam param, long total) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);

            int pageNo = param.getPage_no();
            result.setPageNo(pageNo);
            int pageSize = param.getPage_size();
            result.setPageSize(pageSize);

            // The long total is narrowed to int for the result.
            result.setTotalCount((int) total);
            // Example: total 10 and pageSize 4 give ceil(2.5) = 3 pages, so pageNo 3 or above is
            // marked as the last page and pageNo 2 is not.
            double totalPage = Math.ceil((total + 0.0) / pageSize);
            result.setLastPage(pageNo >= totalPage);
            result.setRows(rows);
            return response;
        }

    }

    /**
     * 保存
     */
    public class WfProcessCenterSaveServiceImpl implements SaveRestApiService {

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> dataList = param.getDataList();
            List<RestApiSaveItemData> results = new ArrayList<>(dataList.size());
            // 根据请求地址区分操作：处理任务、标记消息已读、撤回
            String url = param.getRequest().getUrl();
            // Items run one by one; an exception from the data service stops the loop and leaves
            // later items unprocessed.
            if (url.endsWith(TASK)) {
                for (Map<String, Object> item : dataList) {
                    RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                    String action = (String) item.get("action");
                    final WfTaskActionEnum actionEnum = WfTaskActionEnum.get(action);
                    // taskId arrives as a string and is parsed here; a non-numeric value throws
                    // NumberFormatException.
                    long taskId = Long.parseLong((String) item.get("taskId"));
                    String message = (String) item.get(MESSAGE);
                    String nextNodeId = (String) item.get("nextNodeId");
                    // Consent, Terminate and Reject use dedicated calls, and only Reject passes
                    // nextNodeId; every other action goes to completeTask with the raw action
                    // string. If WfTaskActionEnum.get returns null, the switch throws
                    // NullPointerException.
                    switch (actionEnum) {
                        case Consent:
                            wfProcessCenterDataService.consent(taskId, message);
                            break;
                        case Terminate:
                            wfProcessCenterDataService.terminate(taskId, message);
                            break;
                        case Reject:
                            wfProcessCenterDataService.reject(taskId, message, nextNodeId);
                            break;
                        default:
                            wfProcessCenterDataService.completeTask(taskId, action, message);
                            break;
                    }
                    // The task id is echoed as both id and number, and the status is set to true
                    // whenever the action call returns without throwing.
                    apiSaveData.setId(taskId + "");
                    apiSaveData.setNumber(taskId + "");
                    apiSaveData.setBillStatus(true);
                    results.add(apiSaveData);
                }
            } else if (url.endsWith("message")) {
                for (Map<String, Object> item : dataList) {
                    RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                    // Each item carries its own list of message ids, and each item yields one
                    // result entry.
                    List<String> msgIds = (List<String>) item.get("msgIds");
                    wfMessageService.setMessageReaded(msgIds);
                    apiSaveData.setBillStatus(true);
                    results.add(apiSaveData);
                }
            } else if (url.endsWith("withdraw")) {
                // Withdrawals add nothing to results, so the response always has an empty item
                // list and counts as success.
                for (Map<String, Object> item : dataList) {
                    String procInstId = (String) item.get("procInstId");
                    wfProcessCenterDataService.withdraw(procInstId);
                }
            }
            return getSaveResultData(results, startTime);
        }

        private RestApiServiceData<RestApiSaveResult> getSaveResultData(List<RestApiSaveItemData> saveItemDataList, long startTime) {
            RestApiSaveResult result = new RestApiSaveResult(saveItemDataList);
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);

            long endTime = System.currentTimeMillis();
            // allMatch is true for an empty list, so an empty data list or a withdraw request
            // returns success; the failure branch is taken only when some item has billStatus
            // false.
            boolean allMatch = saveItemDataList.stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, (endTime - startTime));
            } else {
                return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), "操作失败", response, (endTime - startTime));
            }
        }

    }

}
