/*
 * Answers the workflow-management REST queries. handle accepts only query parameters, binds a
 * fresh WfProcessRequestContext to the thread for the call, and hands over to the nested query
 * service, which picks a branch from the URL suffix: process menu, instance-list column config,
 * paged instance list, or approval records for one business record. The menu, config and instance
 * branches check that the caller manages the app. The approval branch drops processes the caller
 * took no part in, unless the caller manages the app, then builds one view map per process
 * instance, reading initiator, status and definition through the context's per-request caches.
 * Every branch wraps its rows in the same paged response shape.
 */
package kd.bos.nocode.restapi.service.wf;

import com.cronutils.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.constant.WfTaskHandleResultEnum;
import kd.bos.nocode.ext.constant.WfProcessStatusEnum;
import kd.bos.nocode.ext.constant.WfTaskTypeEnum;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.ApprovalRecord;
import kd.bos.nocode.restapi.api.model.ApproverInfo;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.PageUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessInitiator;
import kd.bos.workflow.api.model.ProcessModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 流程管理，API处理入口
 */
public class WfProcessManageService {

    private static final Log log = LogFactory.getLog(WfProcessManageService.class);

    /**
     * 流程菜单
     */
    private static final String PROCESS_MENU = "process_menu";

    /**
     * 流程实例列表配置
     */
    private static final String PROCESS_INSTANCE_LIST_CONFIG = "process_instance_list_config";

    /**
     * 流程实例
     */
    private static final String PROCESS_INSTANCE = "process_instance";

    private static final ApprovalRecordService APPROVAL_RECORD_SERVICE = ApprovalRecordService.create();

    /***
     * 实体标识
     */
    public static final String ENTITY_NUMBER = "entityNumber";

    /**
     * 业务主键
     */
    public static final String BUSINESS_KEY = "businessKey";

    /**
     * 待办ID
     */
    public static final String TASK_ID = "taskId";

    /**
     * 流程状态
     */
    public static final String PROCESS_STATUS = "processStatus";

    /**
     * 编号
     */
    public static final String NUMBER = "number";

    /**
     * ID
     */
    public static final String ID = "id";

    /**
     * 名称
     */
    public static final String NAME = "name";

    /**
     * 流程编码
     */
    public static final String PROCESS_NUMBER = "processNumber";

    /**
     * 发起人
     */
    public static final String START_NAME = "startName";

    public static final String HANDLE_STATE_DESC = "handleStateDesc";

    public static final String HANDLE_STATE = "handleState";

    /**
     * 是否是审批状态
     */
    public static final String IS_APPROVAL_STATUS = "isApprovalStatus";

    /**
     * 锁定
     */
    public static final String LOCKED = "locked";

    /**
     * 显示
     */
    public static final String DISPLAY = "display";

    /**
     * 审批记录
     */
    public static final String APPROVAL_INFO = "approval_info";
    /**
     * 应用ID
     */
    private static final String APP_ID = "appId";

    /**
     * Only RestApiQueryParam is served and anything else is rejected. The context is created
     * before the query runs because buildApprovalRecordVO reads it through
     * WfProcessRequestContext.get(). It is removed in finally, even when the query throws, so
     * cached entries never carry over to a later request on a pooled thread.
     */
    @SuppressWarnings("unchecked")
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiQueryParam) {
            try {
                WfProcessRequestContext.create();
                //流程管理查询
                WfProcessManageQueryServiceImpl queryService = new WfProcessManageQueryServiceImpl();
                // The cast to RestApiServiceData<R> is unchecked. It relies on the caller
                // expecting a RestApiQueryResult payload.
                return (RestApiServiceData<R>) queryService.execute((RestApiQueryParam) param);
            } finally {
                WfProcessRequestContext.remove();
            }
        } else {
            throw new RestApiException("请求不支持");
        }
    }

    /**
     * 流程管理实例查询处理
     */
    public static class WfProcessManageQueryServiceImpl implements QueryRestApiService {

        /**
         * The URL suffixes are tested in turn. None of the four suffixes ends another, so the
         * order of the tests does not change which branch runs. A URL matching none of them gets
         * null back rather than an error. Each branch measures its own start and end times for the
         * response.
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            String url = param.getRequest().getUrl();
            if (url.endsWith(PROCESS_MENU)) {//流程列表
                List<Map<String, Object>> menus = new ProcessMenuQueryService().getProcessMenuList(param);
                long endTime = System.currentTimeMillis();
                // The menu and config lists are not paged, so -1 is passed as the total.
                return RestApiServiceData.ofTrue(getQueryResponse(menus, param, -1), startTime, endTime);
            } else if (url.endsWith(PROCESS_INSTANCE_LIST_CONFIG)) {//配置
                // The config itself depends on neither ID, but verifyAppPerm still requires both
                // appId and processNumber to be present and valid.
                verifyAppPerm(param);
                List<Map<String, Object>> taskListConfig = WfProcessUtils.getTaskListConfig(WfTaskTypeEnum.process_manage);
                long endTime = System.currentTimeMillis();
                return RestApiServiceData.ofTrue(getQueryResponse(taskListConfig, param, -1), startTime, endTime);
            } else if (url.endsWith(PROCESS_INSTANCE)) {//实例列表
                verifyAppPerm(param);
                ProcessInstanceQueryService processInstanceQueryService = new ProcessInstanceQueryService();
                List<Map<String, Object>> instances = processInstanceQueryService.getProcessInstanceList(param);
                // The count is a separate query over every instance of the process, so the total
                // is independent of the page just fetched.
                long total = processInstanceQueryService.countProcessInstance(param);
                long endTime = System.currentTimeMillis();
                return RestApiServiceData.ofTrue(getQueryResponse(instances, param, total), startTime, endTime);
            } else if (url.endsWith(APPROVAL_INFO)) {
                String entityNumber = (String) param.getRequest().getHttpQueryString().get(ENTITY_NUMBER);
                String businessKey = (String) param.getRequest().getHttpQueryString().get(BUSINESS_KEY);
                // Share pages get an empty list instead of approval records.
                if(NoCodePermHelper.isShare(null, null, param.getShareId())){//分享页面不支持
                    long endTime = System.currentTimeMillis();
                    return RestApiServiceData.ofTrue(getQueryResponse(new ArrayList<>(0), param, -1), startTime, endTime);
                }

                // An unknown form number or a record that no longer exists both yield an empty
                // list rather than an error.
                if (!FormMetadataUtils.existByFormNumber(entityNumber)) {
                    long endTime = System.currentTimeMillis();
                    return RestApiServiceData.ofTrue(getQueryResponse(new ArrayList<>(0), param, -1), startTime, endTime);
                }
                // businessKey is parsed as the record's long id. A missing or non-numeric value
                // throws NumberFormatException here.
                if (!ORM.create().exists(entityNumber, new QFilter("id", "=", Long.parseLong(businessKey)).toArray())) {
                    long endTime = System.currentTimeMillis();
                    return RestApiServiceData.ofTrue(getQueryResponse(new ArrayList<>(0), param, -1), startTime, endTime);
                }
                Map<Long, List<ApprovalRecord>> approvalRecords =
                        ApprovalRecordService.create().getApprovalRecords(entityNumber, businessKey);
                // This filter runs before the lock status is read, so a user who took part in none
                // of the processes causes no lock lookup.
                approvalRecords = filterHasCurrentUser(entityNumber, approvalRecords);
                List<Map<String, Object>> approvalRecordsVo = new ArrayList<>(0);
                if (MapUtils.isNotEmpty(approvalRecords)) {
                    // All records share this one business record, so one lock status is computed
                    // and applied to every instance.
                    WfConsts.WfLockStatusEnum wfLockStatus = WfProcessUtils.getWfLockStatus(entityNumber, Long.parseLong(businessKey));
                    approvalRecordsVo = buildApprovalRecordVO(approvalRecords, wfLockStatus);
                }
                long endTime = System.currentTimeMillis();
                return RestApiServiceData.ofTrue(getQueryResponse(approvalRecordsVo, param, -1), startTime, endTime);
            }
            return null;
        }

        /**
         * A caller passes only when both appId and processNumber are present, the caller manages
         * the app, and the process number is one of that app's NoCodeFlow processes. The last
         * check stops a manager of one app from querying another app's process by its number.
         */
        private static void verifyAppPerm(RestApiQueryParam param) {
            String appId = (String) param.getRequest().getHttpQueryString().get(APP_ID);
            String processNumber = (String) param.getRequest().getHttpQueryString().get(PROCESS_NUMBER);
            if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(processNumber)) {
                throw new RestApiException("权限不足");
            }
            NoCodePermHelper.verifyManage(appId);
            Set<String> processNumbers = new ProcessMenuQueryService().getProcessNumbersByAppId(appId);
            if (!processNumbers.contains(processNumber)) {
                throw new RestApiException("权限不足");
            }
        }

        /**
         * App managers get the map unchanged. Anyone else keeps only those process instances in
         * which at least one approver entry has the caller's id as its handler, compared as a
         * string ignoring case. For example, user 42 keeps an instance whose records name handler
         * "42" and loses one that names only "7". A kept instance keeps its whole record list,
         * including other users' steps.
         */
        private Map<Long, List<ApprovalRecord>> filterHasCurrentUser(String entityNumber, Map<Long, List<ApprovalRecord>> approvalRecords) {
            //包含当前用户
            long userId = RequestContext.get().getCurrUserId();
            String currentUserId = userId + "";
            if (NoCodePermHelper.checkUserAppManageInNoCode(userId, FormMetaUtil.getAppIdByFormNumber(entityNumber))) {
                return approvalRecords;
            }
            Map<Long, List<ApprovalRecord>> resultApprovalRecords = new HashMap<>(approvalRecords.size());
            Set<Map.Entry<Long, List<ApprovalRecord>>> entries = approvalRecords.entrySet();
            for (Map.Entry<Long, List<ApprovalRecord>> entry : entries) {
                Long procInstId = entry.getKey();
                List<ApprovalRecord> approvalRecordList = entry.getValue();
                boolean containCurrentUser = approvalRecordList.stream().flatMap(e -> e.getApproverInfos().stream()).anyMatch(approver -> approver.getHandlerId().equalsIgnoreCase(currentUserId));
                if (containCurrentUser) {
                    resultApprovalRecords.put(procInstId, approvalRecordList);
                }
            }
            return resultApprovalRecords;
        }

        /**
         * The first record of each list is treated as the latest record of that instance and
         * supplies every per-instance field. An instance whose initiator cannot be found is
         * skipped. If any record names an entity type missing from the metadata cache, the whole
         * result is empty rather than partial.
         */
        private List<Map<String, Object>> buildApprovalRecordVO(Map<Long, List<ApprovalRecord>> approvalRecords, WfConsts.WfLockStatusEnum wfLockStatus) {
            if (MapUtils.isEmpty(approvalRecords)) {
                return new ArrayList<>(0);
            }
            List<Map<String, Object>> approvalRecordsVo = new ArrayList<>();
            boolean existEntityNumber = true;
            Set<Map.Entry<Long, List<ApprovalRecord>>> entries = approvalRecords.entrySet();
            for (Map.Entry<Long, List<ApprovalRecord>> entry : entries) {
                Long procInstId = entry.getKey();
                List<ApprovalRecord> value = entry.getValue();
                ApprovalRecord lastRecord = value.get(0);
                String entityNumber = lastRecord.getEntityNumber();
                if (Objects.isNull(EntityMetadataCache.getDataEntityType(entityNumber))) {
                    // break stops at the first unknown entity, and the check after the loop
                    // discards whatever rows were already built.
                    existEntityNumber = false;
                    break;
                }
                // This is served from the thread's request context and is null when the workflow
                // service knows no initiator.
                ProcessInitiator processInitiator = WfProcessRequestContext.get().getProcessInitiatorByProcInstId(procInstId);
                if (Objects.isNull(processInitiator)) {
                    continue;
                }
                Map<String, Object> voMap = new HashMap<>(16);
                voMap.put("approvalInfo", value);
                Long startId = processInitiator.getId();
                // The Long is unboxed for the comparison with the current user id, so this
                // compares values, not references.
                boolean isInitiator = startId == RequestContext.get().getCurrUserId();
                //是否可撤回
                voMap.put("canWithdraw", canWithdraw(isInitiator, lastRecord));
                voMap.put("procInstId", procInstId);
                Long procDefId = lastRecord.getProcDefId();
                voMap.put("procDefId", procDefId);
                voMap.put("processName", lastRecord.getProcessName());
                voMap.put("taskId", lastRecord.getTaskId());
                voMap.put("entityNumber", entityNumber);
                String businessKey = lastRecord.getBusinessKey();
                voMap.put("businessKey", businessKey);
                // The first miss loads the statuses of every instance under this business key, so
                // the later instances in this loop are read from the cache.
                WfProcessStatusEnum processStatus = WfProcessRequestContext.get()
                        .getWfProcessStatusEnumByProcInstId(businessKey, procInstId);
                //流程状态
                voMap.put("processStatus", WfProcessUtils.getProcessStatusForApproval(
                        processStatus, NoCodeWorkflowServiceHelper.inProcessByProcessInstanceId(procInstId), lastRecord));

                // This lookup throws RestApiException when the definition is missing, which fails
                // the whole request instead of skipping the instance.
                voMap.put("flowId", WfProcessRequestContext.get().getProcessDefinitionInfoByProcDefId(procDefId).getModelId());

                voMap.put("lockStatus", wfLockStatus.getCode());

                approvalRecordsVo.add(voMap);
            }
            if(!existEntityNumber){
                return new ArrayList<>(0);
            }
            return approvalRecordsVo;
        }

        /**
         * 是否可撤回
         */
        private boolean canWithdraw(boolean isInitiator, ApprovalRecord lastRecord) {
            Long procInstId = lastRecord.getProcInstId();
            Map<String, List<String>> canWithdrawMap = NoCodeWorkflowServiceHelper.canWithdrawByProcessInstanceId(procInstId);
            List<String> errorInfos = canWithdrawMap.get("errorInfo");
            return isInitiator && CollectionUtils.isEmpty(errorInfos);
        }

        /**
         * 是否具有处理权限
         */
        private boolean canHandle(ApprovalRecord lastRecord) {
            List<String> handleIds = lastRecord.getApproverInfos().stream().map(ApproverInfo::getHandlerId).collect(Collectors.toList());
            long currentUserId = RequestContext.get().getCurrUserId();
            if ("NoCodeWfNodeAudit".equals(lastRecord.getNodeType()) && handleIds.contains(currentUserId + "")) {
                return Objects.equals(lastRecord.getHandleState(), WfTaskHandleResultEnum.willApproval.toString());
            }
            return false;
        }

        /**
         * @param records 同一实体下，同一业务主键，同一流程实例下的审批记录
         */
        private boolean canHandle(List<ApprovalRecord> records) {
            // One handleable record anywhere in the instance's list is enough.
            return records.stream().anyMatch(this::canHandle);
        }

        /**
         * totalPage is total divided by pageSize, rounded up. For example, total 45 and pageSize
         * 20 give ceil(2.25) = 3, so page 3 is last and page 2 is not. With total -1 the quotient
         * rounds to zero, so any page number of zero or more is marked last and the total count
         * shows -1.
         */
        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows, RestApiQueryParam param, long total) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            int pageNo = param.getPage_no();
            result.setPageNo(pageNo);
            int pageSize = param.getPage_size();
            result.setPageSize(pageSize);
            result.setTotalCount((int) total);
            double totalPage = Math.ceil((total + 0.0) / pageSize);
            result.setLastPage(pageNo >= totalPage);
            result.setRows(rows);
            return response;
        }


        /**
         * 流程菜单查询服务
         */
        private static class ProcessMenuQueryService {
            /**
             * Checks that the caller manages the app, then lists the app's NoCodeFlow processes as
             * id, localized name and number, sorted ascending by id. The sort casts the id back to
             * Long.
             */
            private List<Map<String, Object>> getProcessMenuList(RestApiQueryParam param) {
                String appId = (String) param.getRequest().getHttpQueryString().get(APP_ID);
                NoCodePermHelper.verifyManage(appId);
                List<ProcessModel> processModels = NoCodeWorkflowServiceHelper.getAllProcesses("NoCodeFlow", appId);
                return processModels.stream().map(this::cast2ProcessMenuViewMap).sorted((e1, e2) -> ((Long) e1.get(ID)).compareTo((Long) e2.get(ID))).collect(Collectors.toList());
            }

            /**
             * Returned as a set so verifyAppPerm can test membership directly.
             */
            private Set<String> getProcessNumbersByAppId(String appId) {
                List<ProcessModel> processModels = NoCodeWorkflowServiceHelper.getAllProcesses("NoCodeFlow", appId);
                return processModels.stream().map(ProcessModel::getNumber).collect(Collectors.toSet());
            }

            private Map<String, Object> cast2ProcessMenuViewMap(ProcessModel processModel) {
                Map<String, Object> viewMap = new HashMap<>(2);
                viewMap.put(ID, processModel.getId());
                viewMap.put(NAME, processModel.getName().getLocaleValue());
                viewMap.put(NUMBER, processModel.getNumber());
                return viewMap;
            }
        }


        /**
         * 实例列表查询服务
         */
        private static class ProcessInstanceQueryService {
            /**
             * Fetches one page of instances for the process number, with the start offset derived
             * from the page number and size by PageUtils. An empty or absent result becomes an
             * empty list.
             */
            public List<Map<String, Object>> getProcessInstanceList(RestApiQueryParam param) {
                String processNumber = (String) param.getRequest().getHttpQueryString().get(PROCESS_NUMBER);
                int pageNo = param.getPage_no();
                int pageSize = param.getPage_size();
                DynamicObjectCollection processInstanceInfos = NoCodeWorkflowServiceHelper.getNoCodeFlowProcessInstanceInfoByProcessCode(
                        PageUtils.getStartIndex(pageNo, pageSize), pageSize, processNumber);
                if (CollectionUtils.isEmpty(processInstanceInfos)) {
                    return new ArrayList<>(0);
                }
                return processInstanceInfos.stream().map(this::convert2Row).collect(Collectors.toList());
            }

            /**
             * Flattens one instance record into a row. The status map is derived from the end
             * type, current activity, error message, and whether endTime is null, which is passed
             * as the "still running" flag. IS_APPROVAL_STATUS is always set true on that map. The
             * entity number is exposed under the key targetFormId.
             */
            private Map<String, Object> convert2Row(DynamicObject record) {
                String procDefName = record.getString("processName");
                Date createDate = record.getDate("createDate");
                Date endTime = record.getDate("endTime");
                String endType = record.getString("endType");
                String activityId = record.getString("activityId");
                String activityName = record.getString("activityName");
                String procInstId = record.getString("procInstId");
                String entityName = record.getString("entityName");
                String handleTime = record.getString("handleTime");
                String entityNumber = record.getString("entityNumber");
                String businessKey = record.getString("businessKey");
                String presentAssignee = record.getString("presentAssignee");
                String errorMessage = record.getString("errorMessage");
                Map<String, Object> processStatus = WfProcessUtils.getProcessStatusForList(endType, activityId, activityName, Objects.isNull(endTime), errorMessage);
                processStatus.put(IS_APPROVAL_STATUS, true);
                Map<String, Object> itemMap = new HashMap<>(20);
                itemMap.put("procDefName", procDefName);
                itemMap.put("createDate", createDate);
                itemMap.put("endTime", endTime);
                itemMap.put(PROCESS_STATUS, processStatus);
                itemMap.put("activityName", activityName);
                itemMap.put("presentAssignee", presentAssignee);
                itemMap.put("procInstId", procInstId);
                itemMap.put("entityName", entityName);
                itemMap.put("handleTime", handleTime);
                itemMap.put("targetFormId", entityNumber);
                itemMap.put("businessKey", businessKey);
                return itemMap;
            }

            /**
             * Counts every instance of the process number, which getQueryResponse uses for its
             * page arithmetic.
             */
            public long countProcessInstance(RestApiQueryParam param) {
                String processNumber = (String) param.getRequest().getHttpQueryString().get(PROCESS_NUMBER);
                return NoCodeWorkflowServiceHelper.getNoCodeFlowProcessInstanceCountByProcessCode(processNumber);
            }
        }


    }


}
