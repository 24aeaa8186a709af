/*
 * Implements the no-code workflow REST service on top of NoCodeWorkflowServiceHelper: counting and
 * paging a user's tasks, acting on a task, withdrawing a process and deleting workflow data. List
 * requests dispatch on the task type to a private fetcher, which takes the current user from
 * RequestContext, turns the page number into an offset and maps each returned DynamicObject row to
 * a plain key/value map using the shared key constants, with the app id and name looked up from
 * entity metadata. Consent, reject, terminate and both public completeTask overloads end in one
 * private completeTask, which checks the message length and translates two workflow error codes.
 * Delete operations are submitted to a static three-thread pool, so they return before any
 * deletion runs, and they remove process instances in batches of 1000 before removing process
 * definitions.
 */
package kd.bos.nocode.restapi.service.wf.impl;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfTaskActionEnum;
import kd.bos.nocode.constant.WfTaskHandleResultEnum;
import kd.bos.nocode.ext.constant.WfTaskTypeEnum;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.bos.workflow.exception.WFTaskException;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * 流程实例数据服务类
 */
public class WfProcessDataServiceImpl implements WfProcessDataService {

    /**
     * Deletion tasks log their failures here at debug level only, because they run on pool threads
     * and the caller never waits for them.
     */
    private static final Log log = LogFactory.getLog(WfProcessDataServiceImpl.class);
    /**
     * These constants serve two roles: they are the column names read from the helper's
     * DynamicObject rows and the keys of the maps returned to the REST layer. Renaming one changes
     * both the read and the output key.
     */
    public static final String ID = "id";
    public static final String ENTITY_NUMBER = "entityNumber";
    public static final String ENTITY_NAME = "entityName";
    public static final String START_NAME = "startName";
    public static final String START_USER_ID = "startUserId";
    public static final String START_USER_IMG_URL = "startUserImgUrl";
    public static final String PROC_DEF_ID = "procDefId";
    public static final String PROC_DEF_NAME = "procDefName";
    public static final String CREATE_DATE = "createDate";
    public static final String HANDLE_TIME = "handleTime";
    public static final String HANDLE_STATE = "handleState";
    public static final String BUSINESS_KEY = "businessKey";
    public static final String HANDLE_STATE_DESC = "handleStateDesc";
    public static final String APP_ID = "appId";
    public static final String APP_NAME = "appName";
    public static final String TARGET_FORM_ID = "targetFormId";
    public static final String PROC_INST_ID = "procInstId";
    public static final String ACTIVITY_USER_ID = "activityUserId";
    public static final String ACTIVITY_USER_NAME = "activityUserName";
    public static final String ACTIVITY_USER_IMG_URL = "activityUserImgUrl";
    public static final String ACTIVITY_ID = "activityId";
    public static final String ACTIVITY_NAME = "activityName";
    public static final String CATEGORY = "category";
    public static final String END_TYPE = "endType";
    public static final String END_TIME = "endTime";
    /**
     * 审批意见字数限制
     */
    public static final int AUDIT_MESSAGE_PREFIX_COUNT = 255;
    /**
     * Like the keys above, the node keys are read from task rows and copied through unchanged into
     * the to-handle and handled maps.
     */
    public static final String NODE_BUSINESS_KEY = "nodeBusinessKey";
    public static final String NODE_ENTITY_NUMBER = "nodeEntityNumber";
    public static final String TASK_SUBJECT = "subject";
    public static final String SENDER_NAME = "senderName";
    public static final String PRESENT_ASSIGNEE = "presentAssignee";
    /**
     * Read only by the applied-process mapping, where it is passed on to the status calculation.
     */
    private static final String DELETE_REASON = "deleteReason";
    /**
     * Batch size for deletion: instance ids are fetched at most 1000 at a time, and the number of
     * batches is the count divided by 1000, rounded up.
     */
    private static final int PER_PROCESS_COUNT = 1000;
    /**
     * Shared by all delete methods for the life of the class, with three threads. Submitted tasks
     * run concurrently with the request that queued them and with each other, and their Futures
     * are never kept.
     */
    private static final ExecutorService es = ThreadPools.newExecutorService("WfProcessDataServiceImpl", 3);

    /**
     * 获取任务数
     * 
     * @param userId 用户ID
     * @param taskTypeEnum 任务类型枚举
     * 
     * @return long
     */
    @Override
    public long getTaskCount(long userId, WfTaskTypeEnum taskTypeEnum) {
        // The helper takes the user id as a string, so the long is turned into its decimal text.
        String uid = userId + "";
        log.debug("调用工作流helper，获取任务数，参数：uid={}, wfTaskType={}", uid, taskTypeEnum);
        long count;
        // Each type maps to one helper count, except the combined type, which adds the in-process
        // and applied counts. For example, 3 running plus 5 finished applications gives 8. An enum
        // value without a case counts as 0.
        switch (taskTypeEnum) {
            case toHandle:
                count = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(uid, WfTaskTypeEnum.toHandle.name());
                break;
            case handled:
                count = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(uid, WfTaskTypeEnum.handled.name());
                break;
            case toApply:
                count = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(uid, WfTaskTypeEnum.toApply.name());
                break;
            case applyed:
                count = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(uid, WfTaskTypeEnum.applyed.name());
                break;
            case toApply_and_applyed:
                count = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(uid, WfTaskTypeEnum.toApply.name())
                    + NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(uid, WfTaskTypeEnum.applyed.name());
                break;
            default:
                count = 0L;
        }
        log.debug("调用工作流helper，获取任务数，返回结果：{}", count);
        return count;
    }

    /**
     * 获取任务列表
     * 
     * @param userId 用户ID
     * @param taskTypeEnum 任务类型枚举
     * @param pageNo 第几页
     * @param pageSize 页大小
     * 
     * @return {@link List}{@code <}{@link Map}{@code <}{@link String}{@code ,}{@link Object}{@code >>}
     */
    @Override
    public List<Map<String, Object>> getTaskList(long userId, WfTaskTypeEnum taskTypeEnum, int pageNo, int pageSize) {
        // Each private fetcher reads the user from RequestContext, not from the userId argument,
        // and uses its own helper query and row mapping. An enum value without a case gives an
        // empty list.
        List<Map<String, Object>> taskList;
        switch (taskTypeEnum) {
            case toHandle:
                taskList = this.getToHandleTask(pageNo, pageSize);
                break;
            case handled:
                taskList = this.getHandledTasks(pageNo, pageSize);
                break;
            case toApply:
                taskList = this.getInProcessApply(pageNo, pageSize);
                break;
            case applyed:
                taskList = this.getApplyedProcess(pageNo, pageSize);
                break;
            case toApply_and_applyed:
                taskList = this.getToApplyAndApplyed(pageNo, pageSize);
                break;
            default:
                taskList = new ArrayList<>(0);
        }
        return taskList;
    }

    /**
     * 同意
     * 
     * @param taskId 任务ID
     * @param message 审批意见
     */
    @Override
    public void consent(Long taskId, String message) {
        // The action string comes from the enum's toString and is passed to the workflow helper as
        // the operation to perform.
        String action = WfTaskActionEnum.Consent.toString();
        this.completeTask(taskId, action, message);
    }

    /**
     * 驳回
     * 
     * @param taskId 任务ID
     * @param message 审批意见
     * @param preId 驳回目标节点ID
     */
    @Override
    public void reject(Long taskId, String message, String preId) {
        // A reject needs a target node. Checking here stops the workflow call from being made
        // without one.
        if (StringUtils.isEmpty(preId)) {
            throw new RestApiException("驳回失败，原因：驳回节点id不能为空");
        }
        // The target node goes to the workflow as the process variable nextNodeId. This is the
        // only path that passes a non-empty variable map to completeTask.
        Map<String, Object> vars = new HashMap<>(2);
        vars.put("nextNodeId", preId);
        String action = WfTaskActionEnum.Reject.toString();
        this.completeTask(taskId, action, message, vars);
    }

    /**
     * 终止
     *
     * @param taskId 任务ID
     * @param message 审批意见
     */
    @Override
    public void terminate(Long taskId, String message) {
        // Terminate follows the same path as consent and differs only in the action string.
        String action = WfTaskActionEnum.Terminate.toString();
        this.completeTask(taskId, action, message);
    }

    /**
     * 撤回
     *
     * @param procInstId 流程实例ID
     */
    @Override
    public void withdraw(String procInstId) {
        try {
            // The instant pair measures only the helper call, and the cost is logged in seconds
            // with a fraction. For example, 1250 ms is logged as 1.25 s.
            Instant start = Instant.now();
            // The id arrives as text. A non-numeric value throws NumberFormatException, which is
            // not a KDException, so it passes through without translation.
            NoCodeWorkflowServiceHelper.withdrawByProcessInstanceId(Long.parseLong(procInstId));
            Instant end = Instant.now();
            log.debug("workflow withdraw operate cost: {} s.",
                (double)Duration.between(start, end).toMillis() / 1000);
        } catch (KDException e) {
            // 当流程已结束时，是无法撤回的
            if("bos.wf.canNotWithdraw".equalsIgnoreCase(e.getErrorCode().getCode())
            &&e.getMessage().contains("找不到对应流程")){
               // A REST-facing message replaces the workflow error only when both the error code
               // and the message text match. Any other KDException is rethrown unchanged below.
               throw new RestApiException("撤回失败，原因：当前流程已结束");
            }
            throw e;
        }
    }

    /**
     * 完成任务
     * 
     * @param taskId 任务ID
     * @param action 操作
     */
    @Override
    public void completeTask(Long taskId, String action) {
        // An empty message passes the length check in the private completeTask, so this overload
        // never fails on message length.
        this.completeTask(taskId, action, "");
    }

    /**
     * 完成任务
     *
     * @param taskId 任务ID
     * @param action 操作
     * @param message 审批意见
     */
    @Override
    public void completeTask(Long taskId, String action, String message) {
        // A fresh empty variable map is passed, so the helper always receives a map and never
        // null.
        this.completeTask(taskId, action, message, new HashMap(0));
    }

    /**
     * 根据实体编码删除工作流信息
     *
     * @param entityNumbers 实体编码列表
     */
    @Override
    public void deleteWfInfoByEntityNumbers(List<String> entityNumbers) {
        // The lookup and the deletion both run on the pool, so this method returns before any
        // definition id has been read. If the list contains the same entity number twice,
        // Collectors.toMap throws IllegalStateException inside the task before anything is
        // deleted, and the caller does not see it.
        es.submit(() -> {
            Map<String, List<Long>> entityNumber2ProcDefIds = entityNumbers.stream()
                    .collect(Collectors.toMap(e -> e, NoCodeWorkflowServiceHelper::getProcDefIdsByEntityNumber));
            // Each definition is deleted on its own by deleteWfInfoByProcDefId, which catches its
            // own errors, so a failure in one definition does not stop the others.
            entityNumber2ProcDefIds.forEach((entityNumber, procDefIds) -> procDefIds.forEach(this::deleteWfInfoByProcDefId));
        });
    }

    /**
     * 根据实体编码删除工作流信息
     *
     * @param entityNumber 实体编码
     */
    @Override
    public void deleteWfInfoByEntityNumber(String entityNumber) {
        // The call goes through the list version, so a single entity number is also deleted
        // asynchronously on the pool.
        this.deleteWfInfoByEntityNumbers(Lists.newArrayList(entityNumber));
    }

    /**
     * 根据实体编码和业务主键删除工作流信息
     *
     * @param entityNumber 实体编码
     * @param businessKey 业务主键
     */
    @Override
    public void deleteWfInfoByEntityNumberAndBusinessKey(String entityNumber, String businessKey) {
        es.submit(() -> {
            // The instance count is read once, before any deletion, and fixes the number of
            // passes. For example, 2500 instances gives ceil(2500 / 1000) = 3 passes.
            Long procInstCount = NoCodeWorkflowServiceHelper.getProcessInstanceCountByEntityNumberOrBusinessKey(entityNumber, businessKey);
            int loopCount = (int) Math.ceil(procInstCount * 1.0 / PER_PROCESS_COUNT);
            for (int i = 0; i < loopCount; i++) {
                // Every pass asks for offset 0 and up to 1000 ids. Progress therefore depends on
                // the previous pass's deletions taking those instances out of the next query's
                // result.
                List<Long> procInstIds = NoCodeWorkflowServiceHelper.getProcInstIdsByEntityNumberOrBusinessKey(0, PER_PROCESS_COUNT, entityNumber, businessKey);
                for (Long procInstId : procInstIds) {
                    // A failure on one instance is logged and the loop moves on to the next id, so
                    // the other instances in the batch are still attempted.
                    try {
                        NoCodeWorkflowServiceHelper.deleteProcessInstanceInfoByProcInstId(procInstId);
                    } catch (Exception e) {
                        log.debug("deleteProcessInstanceInfoByProcInstId error: {}", e.getMessage(), e);
                    }
                }
            }
        });
    }

    /**
     * 根据模型ID删除工作流信息
     *
     * @param modelId 模型ID
     */
    @Override
    public void deleteWfInfoByModelId(Long modelId) {
        es.submit(() -> {
            // Instances and definitions under each definition id are removed first. The model's
            // own process record is deleted last, after every definition has been handled.
            List<Long> procDefIds = NoCodeWorkflowServiceHelper.getProcDefIdsByModelId(modelId);
            procDefIds.forEach(this::deleteWfInfoByProcDefId);
            NoCodeWorkflowServiceHelper.deleteProcessByModelId(modelId);
        });
    }

    /**
     * 根据流程定义ID删除工作流信息
     *
     * @param procDefId 流程定义ID
     */
    private void deleteWfInfoByProcDefId(Long procDefId) {
        try {
            // Same batching as the business-key deletion: the count is read once, the pass count
            // is ceil(count / 1000), and each pass fetches from offset 0.
            Long procInstCount = NoCodeWorkflowServiceHelper.getProcessInstanceCountByProcDefId(procDefId);
            int loopCount = (int) Math.ceil(procInstCount * 1.0 / PER_PROCESS_COUNT);
            for (int i = 0; i < loopCount; i++) {
                List<Long> procInstIds = NoCodeWorkflowServiceHelper.getProcInstIdsByProcDefId(0, PER_PROCESS_COUNT, procDefId);
                for (Long procInstId : procInstIds) {
                    // Unlike the business-key path, there is no per-instance catch here. The first
                    // failure skips the remaining instances and the definition delete below, and
                    // the outer catch then logs it.
                    NoCodeWorkflowServiceHelper.deleteProcessInstanceInfoByProcInstId(procInstId);
                }
            }
            // The definition is deleted only after its instance loop has finished without an
            // exception.
            NoCodeWorkflowServiceHelper.deleteProcessByProcDefId(procDefId);
        } catch (Exception e) {
            log.debug("deleteWfInfoByProcDefId error: {}", e.getMessage(), e);
        }
    }

    /**
     * 完成任务
     *
     * @param taskId 任务ID
     * @param action 操作
     * @param message 审批意见
     * @param variables 流程变量
     */
    private void completeTask(Long taskId, String action, String message, Map<String, Object> variables) {

        // A blank message is allowed. A non-blank message may have up to 255 chars, so 255 passes
        // and 256 throws before any workflow call is made.
        if (!StringUtils.isBlank(message) && message.length() > AUDIT_MESSAGE_PREFIX_COUNT) {
            throw new RestApiException("审批意见字数不能超过%s", AUDIT_MESSAGE_PREFIX_COUNT);
        }
        try {
            // The acting user is always the current request user from RequestContext, not a value
            // supplied by the caller.
            NoCodeWorkflowServiceHelper.completeTask(taskId, RequestContext.get().getCurrUserId(), action, message,
                variables);
        } catch (WFTaskException e) {
            // Both a missing task and an already completed task produce the same message telling
            // the user they are no longer the handler. Any other WFTaskException is rethrown as it
            // is.
            if ("bos.wf.task.taskNotFound".equalsIgnoreCase(e.getErrorCode().getCode())) {
                throw new RestApiException("您已经不是任务的处理人，不能操作");
            } else if ("bos.wf.task.taskCompleted".equalsIgnoreCase(e.getErrorCode().getCode())) {
                // 任务已完成，不能操作
                throw new RestApiException("您已经不是任务的处理人，不能操作");
            }
            throw e;
        }
    }

    /**
     * 获取开始指数
     *
     * @param pageNo 第几页
     * @param pageSize 页大小
     * 
     * @return int start index
     */
    private int getStartIndex(int pageNo, int pageSize) {
        // Page numbers start at 1. For example, page 3 with size 20 gives offset 40, and page 1
        // gives 0.
        return (pageNo - 1) * pageSize;
    }

    /**
     * 投射到待办映射
     *
     * @param dynamicObject dynamic对象
     * 
     * @return {@link Map}{@code <}{@link String}{@code ,}{@link Object}{@code >}
     */
    private Map<String, Object> cast2ToHandleMap(DynamicObject dynamicObject) {
        // The map is sized for about 20 entries. This method puts 21 keys, and HashMap grows as
        // needed.
        Map<String, Object> itemMap = new HashMap<>(20);
        String procDefName = dynamicObject.getString(PROC_DEF_NAME);
        String startName = dynamicObject.getString(START_NAME);
        String activityName = dynamicObject.getString(ACTIVITY_NAME);
        String nodeEntityNumber = dynamicObject.getString(NODE_ENTITY_NUMBER);
        String entityName = dynamicObject.getString(ENTITY_NAME);
        String taskSubject = dynamicObject.getString(TASK_SUBJECT);
        String handleState = dynamicObject.getString(HANDLE_STATE);
        Date createDate = dynamicObject.getDate(CREATE_DATE);
        long id = dynamicObject.getLong(ID);
        String entityNumber = dynamicObject.getString(ENTITY_NUMBER);
        // The app lookup runs once per row and never returns null, because getAppInfo substitutes
        // an empty AppInfo, so the two appInfo calls below are always made on an object.
        AppInfo appInfo = getAppInfo(entityNumber);
        String startUserId = dynamicObject.getString(START_USER_ID);
        String startUserImgUrl = dynamicObject.getString(START_USER_IMG_URL);
        String procDefId = dynamicObject.getString(PROC_DEF_ID);
        Object businessKey = dynamicObject.get(BUSINESS_KEY);
        String procInstId = dynamicObject.getString(PROC_INST_ID);
        String nodeBusinessKey = dynamicObject.getString(NODE_BUSINESS_KEY);
        String activityId = dynamicObject.getString(ACTIVITY_ID);
        String senderName = dynamicObject.getString(SENDER_NAME);
        // A dismissed task is shown again as pending work. An AuditTask becomes willApproval, a
        // UserTask becomes willHandled, and any other category keeps the dismissed state.
        if (WfTaskHandleResultEnum.dismissed.toString().equalsIgnoreCase(handleState)) {
            String category = dynamicObject.getString("category");
            if ("AuditTask".equalsIgnoreCase(category)) {
                handleState = WfTaskHandleResultEnum.willApproval.toString();
            } else if ("UserTask".equalsIgnoreCase(category)) {
                handleState = WfTaskHandleResultEnum.willHandled.toString();
            }
        }
        // key属性名是与节点无关的。
        itemMap.put(START_USER_ID, startUserId);
        itemMap.put(ID, id);
        itemMap.put(START_NAME, startName);
        itemMap.put(START_USER_IMG_URL, startUserImgUrl);
        itemMap.put(HANDLE_STATE, handleState);
        // The description is derived from the state after the dismissed remapping, so the state
        // and its description always match.
        itemMap.put(HANDLE_STATE_DESC, WfTaskHandleResultEnum.getHandleStateDesc(handleState));
        itemMap.put(APP_ID, appInfo.getId());
        itemMap.put(APP_NAME, appInfo.getName().toString());
        itemMap.put(TARGET_FORM_ID, entityNumber);
        itemMap.put(ENTITY_NAME, entityName);
        itemMap.put(BUSINESS_KEY, businessKey);
        itemMap.put(PROC_DEF_NAME, procDefName);
        itemMap.put(PROC_DEF_ID, procDefId);
        // Only the to-handle and apply mappings carry CREATE_DATE. The handled mapping puts the
        // task's end time under HANDLE_TIME instead.
        itemMap.put(CREATE_DATE, createDate);
        itemMap.put(PROC_INST_ID, procInstId);
        itemMap.put(NODE_BUSINESS_KEY, nodeBusinessKey);
        itemMap.put(NODE_ENTITY_NUMBER, nodeEntityNumber);
        itemMap.put(TASK_SUBJECT, taskSubject);
        itemMap.put(ACTIVITY_ID, activityId);
        itemMap.put(ACTIVITY_NAME, activityName);
        itemMap.put(SENDER_NAME, senderName);
        return itemMap;
    }

    /**
     * 投射到已办映射
     *
     * @param dynamicObject dynamic对象
     * 
     * @return {@link Map}{@code <}{@link String}{@code ,}{@link Object}{@code >}
     */
    private Map<String, Object> cast2HandledMap(DynamicObject dynamicObject) {
        Map<String, Object> itemMap = new HashMap<>(20);
        long id = dynamicObject.getLong(ID);
        String entityNumber = dynamicObject.getString(ENTITY_NUMBER);
        String entityName = dynamicObject.getString(ENTITY_NAME);
        AppInfo appInfo = getAppInfo(entityNumber);
        String startUserId = dynamicObject.getString(START_USER_ID);
        String startName = dynamicObject.getString(START_NAME);
        String startUserImgUrl = dynamicObject.getString(START_USER_IMG_URL);
        String procDefId = dynamicObject.getString(PROC_DEF_ID);
        String procDefName = dynamicObject.getString(PROC_DEF_NAME);
        Date createDate = dynamicObject.getDate(CREATE_DATE);
        String handleState = dynamicObject.getString(HANDLE_STATE);
        Object businessKey = dynamicObject.get(BUSINESS_KEY);
        String procInstId = dynamicObject.getString(PROC_INST_ID);
        String nodeBusinessKey = dynamicObject.getString(NODE_BUSINESS_KEY);
        String nodeEntityNumber = dynamicObject.getString(NODE_ENTITY_NUMBER);
        String taskSubject = dynamicObject.getString(TASK_SUBJECT);
        String activityId = dynamicObject.getString(ACTIVITY_ID);
        String activityName = dynamicObject.getString(ACTIVITY_NAME);
        Date endTime = dynamicObject.getDate(END_TIME);
        // The result code read here decides the description text, through getResultName.
        String resultNumber = dynamicObject.getString("resultNumber");
        String resultName = getResultName(dynamicObject, resultNumber);
        // The assignee string is cut down to the part after the last vertical bar before it is
        // exposed as PRESENT_ASSIGNEE.
        String presentAssignee = this.getHandleTaskPresentUser(dynamicObject);
        // key属性名是与节点无关的。
        itemMap.put(ID, id);
        itemMap.put(START_USER_ID, startUserId);
        itemMap.put(START_NAME, startName);
        itemMap.put(START_USER_IMG_URL, startUserImgUrl);
        itemMap.put(HANDLE_STATE, handleState);
        // For handled tasks the state description is the task's result name, not a description
        // looked up from the handle state as in the to-handle mapping.
        itemMap.put(HANDLE_STATE_DESC, resultName);
        itemMap.put(APP_ID, appInfo.getId());
        itemMap.put(APP_NAME, appInfo.getName().toString());
        itemMap.put(TARGET_FORM_ID, entityNumber);
        itemMap.put(ENTITY_NAME, entityName);
        itemMap.put(BUSINESS_KEY, businessKey);
        itemMap.put(PROC_DEF_NAME, procDefName);
        itemMap.put(PROC_DEF_ID, procDefId);
        // The handling time shown for a handled task is the task's end time.
        itemMap.put(HANDLE_TIME, endTime);
        itemMap.put(PROC_INST_ID, procInstId);
        itemMap.put(NODE_BUSINESS_KEY, nodeBusinessKey);
        itemMap.put(NODE_ENTITY_NUMBER, nodeEntityNumber);
        itemMap.put(TASK_SUBJECT, taskSubject);
        itemMap.put(ACTIVITY_ID, activityId);
        itemMap.put(ACTIVITY_NAME, activityName);
        itemMap.put(PRESENT_ASSIGNEE, presentAssignee);
        return itemMap;
    }

    /**
     * 获取结果名称
     *
     * @param dynamicObject 动态对象
     * @param resultNumber 结果编码
     * 
     * @return {@link String}
     */
    private static String getResultName(DynamicObject dynamicObject, String resultNumber) {
        final String resultName;
        // A result code equal to the handle action's text gets a fixed label. Every other code
        // uses the resultName column of the same row.
        if( WfTaskActionEnum.handle.toString().equals(resultNumber)){
            resultName = "已录入";
        }else {
            resultName = dynamicObject.getString("resultName");
        }
        return resultName;
    }

    /**
     * 获取待办理任务当前用户
     *
     * @param dynamicObject dynamic对象
     * 
     * @return {@link String}
     */
    private String getHandleTaskPresentUser(DynamicObject dynamicObject) {
        // A value without a vertical bar, or a blank value, is returned as it is.
        String presentUser = dynamicObject.getString(PRESENT_ASSIGNEE);
        if (!StringUtils.isBlank(presentUser) && presentUser.contains("|")) {
            // 格式：“用户ID|用户名” 需要去除最后一个‘|’以及之前的所有字符
            int lastVerticalBar = presentUser.lastIndexOf("|");
            // A value that ends in a vertical bar is kept whole. For example, "12|" stays "12|",
            // while "12|Anna" becomes "Anna" and "a|b|c" becomes "c".
            if (lastVerticalBar != presentUser.length() - 1) {
                return presentUser.substring(lastVerticalBar + 1);
            }
        }
        return presentUser;
    }

    /**
     * 投射到在办申请映射
     *
     * @param dynamicObject dynamic对象
     * 
     * @return {@link Map}{@code <}{@link String}{@code ,}{@link Object}{@code >}
     */
    private Map<String, Object> cast2ToApplyMap(DynamicObject dynamicObject) {
        Map<String, Object> itemMap = new HashMap<>(20);
        // For applications the row is identified by its process instance id, and the same value is
        // put under both ID and PROC_INST_ID.
        String id = dynamicObject.getString(PROC_INST_ID);
        String entityNumber = dynamicObject.getString(ENTITY_NUMBER);
        String entityName = dynamicObject.getString(ENTITY_NAME);
        AppInfo appInfo = getAppInfo(entityNumber);
        String startUserId = dynamicObject.getString(START_USER_ID);
        String startName = dynamicObject.getString(START_NAME);
        String startUserImgUrl = dynamicObject.getString(START_USER_IMG_URL);
        String procDefId = dynamicObject.getString(PROC_DEF_ID);
        String procDefName = dynamicObject.getString(PROC_DEF_NAME);
        Date createDate = dynamicObject.getDate(CREATE_DATE);
        String endType = dynamicObject.getString(END_TYPE);
        Object businessKey = dynamicObject.get(BUSINESS_KEY);
        String activityUserId = dynamicObject.getString(ACTIVITY_USER_ID);
        String activityUserName = dynamicObject.getString(ACTIVITY_USER_NAME);
        String activityUserImgUrl = dynamicObject.getString(ACTIVITY_USER_IMG_URL);
        String activityId = dynamicObject.getString(ACTIVITY_ID);
        String activityName = dynamicObject.getString(ACTIVITY_NAME);
        String category = dynamicObject.getString(CATEGORY);
        Date endTime = dynamicObject.getDate(END_TIME);
        // HANDLE_TIME is copied through as text, while END_TIME is read as a Date only to tell
        // whether the process has ended.
        String handleTime = dynamicObject.getString(HANDLE_TIME);
        // A null end time is passed as true, meaning the process is still running. The delete
        // reason is passed as an empty string here, unlike in the applied-process mapping.
        Map<String, Object> processStatus = WfProcessUtils.getProcessStatusForList(endType, activityId, activityName,
            (Objects.isNull(endTime)), "");
        // key属性名是与节点无关的。
        itemMap.put(ID, id);
        itemMap.put(START_USER_ID, startUserId);
        itemMap.put(START_NAME, startName);
        itemMap.put(START_USER_IMG_URL, startUserImgUrl);
        itemMap.put(HANDLE_STATE, processStatus.get(HANDLE_STATE));
        itemMap.put(HANDLE_STATE_DESC, processStatus.get(HANDLE_STATE_DESC));
        itemMap.put(APP_ID, appInfo.getId());
        itemMap.put(APP_NAME, appInfo.getName().toString());
        itemMap.put(TARGET_FORM_ID, entityNumber);
        itemMap.put(ENTITY_NAME, entityName);
        itemMap.put(BUSINESS_KEY, businessKey);
        itemMap.put(PROC_DEF_NAME, procDefName);
        itemMap.put(PROC_DEF_ID, procDefId);
        itemMap.put(PROC_INST_ID, id);
        itemMap.put(CREATE_DATE, createDate);
        itemMap.put(ACTIVITY_USER_ID, activityUserId);
        itemMap.put(ACTIVITY_USER_NAME, activityUserName);
        itemMap.put(ACTIVITY_USER_IMG_URL, activityUserImgUrl);
        itemMap.put(ACTIVITY_ID, activityId);
        itemMap.put(ACTIVITY_NAME, activityName);
        itemMap.put(CATEGORY, category);
        itemMap.put(HANDLE_TIME, handleTime);
        return itemMap;
    }

    /**
     * 投射到已申请映射
     *
     * @param dynamicObject dynamic对象
     * 
     * @return {@link Map}{@code <}{@link String}{@code ,}{@link Object}{@code >}
     */
    private Map<String, Object> cast2ApplyedMap(DynamicObject dynamicObject) {
        Map<String, Object> itemMap = new HashMap<>(20);
        String id = dynamicObject.getString(PROC_INST_ID);
        String entityNumber = dynamicObject.getString(ENTITY_NUMBER);
        String entityName = dynamicObject.getString(ENTITY_NAME);
        AppInfo appInfo = getAppInfo(entityNumber);
        String startUserId = dynamicObject.getString(START_USER_ID);
        String startName = dynamicObject.getString(START_NAME);
        String startUserImgUrl = dynamicObject.getString(START_USER_IMG_URL);
        String procDefId = dynamicObject.getString(PROC_DEF_ID);
        String procDefName = dynamicObject.getString(PROC_DEF_NAME);
        Date createDate = dynamicObject.getDate(CREATE_DATE);
        String endType = dynamicObject.getString(END_TYPE);
        Object businessKey = dynamicObject.get(BUSINESS_KEY);
        String activityUserId = dynamicObject.getString(ACTIVITY_USER_ID);
        String activityUserName = dynamicObject.getString(ACTIVITY_USER_NAME);
        String activityUserImgUrl = dynamicObject.getString(ACTIVITY_USER_IMG_URL);
        String activityId = dynamicObject.getString(ACTIVITY_ID);
        String activityName = dynamicObject.getString(ACTIVITY_NAME);
        String category = dynamicObject.getString(CATEGORY);
        Date endTime = dynamicObject.getDate(END_TIME);
        String handleTime = dynamicObject.getString(HANDLE_TIME);
        // The applied mapping reads the delete reason so that the status calculation can tell how
        // a finished process ended.
        String deleteReason = dynamicObject.getString(DELETE_REASON);
        Map<String, Object> processStatus = WfProcessUtils.getProcessStatusForList(endType, activityId, activityName,
            Objects.isNull(endTime), deleteReason);
        // key属性名是与节点无关的。
        itemMap.put(ID, id);
        itemMap.put(PROC_INST_ID, id);
        itemMap.put(START_USER_ID, startUserId);
        itemMap.put(START_NAME, startName);
        itemMap.put(START_USER_IMG_URL, startUserImgUrl);
        itemMap.put(HANDLE_STATE, processStatus.get(HANDLE_STATE));
        itemMap.put(HANDLE_STATE_DESC, processStatus.get(HANDLE_STATE_DESC));
        itemMap.put(APP_ID, appInfo.getId());
        itemMap.put(APP_NAME, appInfo.getName().toString());
        itemMap.put(TARGET_FORM_ID, entityNumber);
        itemMap.put(ENTITY_NAME, entityName);
        itemMap.put(BUSINESS_KEY, businessKey);
        itemMap.put(PROC_DEF_NAME, procDefName);
        itemMap.put(PROC_DEF_ID, procDefId);
        itemMap.put(CREATE_DATE, createDate);
        itemMap.put(ACTIVITY_USER_ID, activityUserId);
        itemMap.put(ACTIVITY_USER_NAME, activityUserName);
        itemMap.put(ACTIVITY_USER_IMG_URL, activityUserImgUrl);
        itemMap.put(ACTIVITY_ID, activityId);
        itemMap.put(ACTIVITY_NAME, activityName);
        itemMap.put(CATEGORY, category);
        // Only the applied mapping exposes END_TIME. The in-process mapping uses the end time only
        // for the status calculation.
        itemMap.put(END_TIME, endTime);
        itemMap.put(HANDLE_TIME, handleTime);
        return itemMap;
    }

    /**
     * 获取应用信息
     *
     * @param entityNumber 实体number
     * 
     * @return {@link AppInfo}
     */
    private AppInfo getAppInfo(String entityNumber) {
        AppInfo appInfo;
        try {
            // Any failure in resolving the entity, its business app number or the app is caught
            // below and logged at debug level, so a row never fails because of missing metadata.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String bizAppNumber = dataEntityType.getBizAppNumber();
            appInfo = AppMetadataCache.getAppInfoByNumber(bizAppNumber);
            // The cache may return no app for the number, and this also falls back to the empty
            // AppInfo.
            if (Objects.isNull(appInfo)) {
                appInfo = wrapAppInfo();
            }
        } catch (Exception e) {
            log.debug("获取应用信息异常：{}", e.getMessage());
            appInfo = wrapAppInfo();
        }
        return appInfo;
    }

    /**
     * 空app信息
     *
     * @return {@link AppInfo}
     */
    private AppInfo wrapAppInfo() {
        AppInfo appInfo;
        // Both id and name are set, so callers can call getId() and getName().toString() without a
        // null check and get empty values.
        appInfo = new AppInfo();
        appInfo.setId("");
        appInfo.setName(new LocaleString(""));
        return appInfo;
    }

    /**
     * 获取待申请和已申请
     *
     * @param pageNo 第几页
     * @param pageSize 页大小
     * 
     * @return {@link List}{@code <}{@link Map}{@code <}{@link String}{@code ,}{@link Object}{@code >>}
     */
    private List<Map<String, Object>> getToApplyAndApplyed(int pageNo, int pageSize) {
        // The two sources are queried separately, so they cannot be paged on their own. Both are
        // read from offset 0 up to the end of the requested page, merged, sorted and then cut into
        // pages.
        int startIndex = getStartIndex(pageNo, pageSize);
        long currUserId = RequestContext.get().getCurrUserId();
        // For example, page 2 with size 10 gives limit 20, so up to 20 rows come from each source
        // and up to 40 are merged.
        int limit = startIndex + pageSize;
        // The logged start is 0 because both queries below begin at offset 0. The computed
        // startIndex is used only to build the limit.
        log.debug("调用工作流helper，获取我发起的任务，参数：startIndex={}, limit={}, userId={}", 0, limit, currUserId);
        DynamicObjectCollection toApplyTaskList =
            NoCodeWorkflowServiceHelper.getNoCodeFlowInProcessApply(0, limit, currUserId + "", new HashMap<>(0));
        List<Map<String, Object>> toApplyTasks =
            toApplyTaskList.stream().map(this::cast2ToApplyMap).collect(Collectors.toList());
        DynamicObjectCollection applyedTaskList =
            NoCodeWorkflowServiceHelper.getNoCodeFlowApplyedProcess(currUserId, 0, limit, "", "", new HashMap<>(0));
        List<Map<String, Object>> applyedTasks =
            applyedTaskList.stream().map(this::cast2ApplyedMap).collect(Collectors.toList());
        List<Map<String, Object>> myLaunchTasks =
            Lists.newArrayListWithCapacity(toApplyTaskList.size() + applyedTaskList.size());
        myLaunchTasks.addAll(toApplyTasks);
        myLaunchTasks.addAll(applyedTasks);
        // Rows are ordered by CREATE_DATE with the newest first. The comparator casts to
        // Timestamp, so every row must carry a non-null Timestamp under that key.
        myLaunchTasks.sort((e1, e2) -> {
            Timestamp createDate1 = (Timestamp) e1.get(CREATE_DATE);
            Timestamp createDate2 = (Timestamp) e2.get(CREATE_DATE);
            return createDate2.compareTo(createDate1);
        });
        // Pages are cut after the sort. In the example above, index 1 is the second block of 10,
        // which holds merged rows 10 to 19.
        List<List<Map<String, Object>>> lists = Lists.partition(myLaunchTasks, pageSize);
        List<Map<String, Object>> tasks = new ArrayList<>(0);
        int index = pageNo - 1;
        // A page number beyond the available data gives an empty list rather than an exception.
        if (index < lists.size()) {
            tasks = lists.get(index);
        }
        return tasks;
    }

    /**
     * 获取待办任务
     *
     * @param pageNo 第几页
     * @param pageSize 页大小
     * 
     * @return {@link List}{@code <}{@link Map}{@code <}{@link String}{@code ,}{@link Object}{@code >>}
     */
    private List<Map<String, Object>> getToHandleTask(int pageNo, int pageSize) {
        String currUserId = RequestContext.get().getCurrUserId() + "";
        int startIndex = getStartIndex(pageNo, pageSize);
        log.debug("调用工作流helper，获取待办任务，参数：startIndex={}, pageSize={}, userId={}", startIndex, pageSize, currUserId);
        DynamicObjectCollection tasks =
            NoCodeWorkflowServiceHelper.getNoCodeFlowToHandleTasksByUserId(startIndex, pageSize, currUserId);
        return tasks.stream().map(this::cast2ToHandleMap).collect(Collectors.toList());
    }

    /**
     * 获得已办任务
     *
     * @param pageNo 第几页
     * @param pageSize 页大小
     * 
     * @return {@link List}{@code <}{@link Map}{@code <}{@link String}{@code ,}{@link Object}{@code >>}
     */
    private List<Map<String, Object>> getHandledTasks(int pageNo, int pageSize) {
        String currUserId = RequestContext.get().getCurrUserId() + "";
        int startIndex = getStartIndex(pageNo, pageSize);
        log.debug("调用工作流helper，获取已办任务，参数：startIndex={}, pageSize={}, userId={}", startIndex, pageSize, currUserId);
        // The empty map is passed as the query's extra filter argument, so no additional
        // conditions are applied.
        DynamicObjectCollection tasks = NoCodeWorkflowServiceHelper.getNoCodeFlowHandledTasksByUserId(startIndex,
            pageSize, currUserId, new HashMap<>(0));
        return tasks.stream().map(this::cast2HandledMap).collect(Collectors.toList());
    }

    /**
     * 获取在办申请
     *
     * @param pageNo 第几页
     * @param pageSize 页大小
     * 
     * @return {@link List}{@code <}{@link Map}{@code <}{@link String}{@code ,}{@link Object}{@code >>}
     */
    private List<Map<String, Object>> getInProcessApply(int pageNo, int pageSize) {
        String currUserId = RequestContext.get().getCurrUserId() + "";
        int startIndex = getStartIndex(pageNo, pageSize);
        log.debug("调用工作流helper，获取在办申请，参数：startIndex={}, pageSize={}, userId={}", startIndex, pageSize, currUserId);
        // In-process applications are paged by the helper with the computed offset and size, then
        // mapped with the in-process mapping.
        DynamicObjectCollection tasks =
            NoCodeWorkflowServiceHelper.getNoCodeFlowInProcessApply(startIndex, pageSize, currUserId, new HashMap<>(0));
        return tasks.stream().map(this::cast2ToApplyMap).collect(Collectors.toList());
    }

    /**
     * 获取已申请进程
     *
     * @param pageNo 第几页
     * @param pageSize 页大小
     * 
     * @return {@link List}{@code <}{@link Map}{@code <}{@link String}{@code ,}{@link Object}{@code >>}
     */
    private List<Map<String, Object>> getApplyedProcess(int pageNo, int pageSize) {
        long currUserId = RequestContext.get().getCurrUserId();
        int startIndex = getStartIndex(pageNo, pageSize);
        log.debug("调用工作流helper，获取已办申请，参数：startIndex={}, pageSize={}, userId={}", startIndex, pageSize, currUserId);
        // This helper takes the user id as a long and first, unlike the string-based queries, and
        // is given empty strings for its two text arguments.
        DynamicObjectCollection tasks = NoCodeWorkflowServiceHelper.getNoCodeFlowApplyedProcess(currUserId, startIndex,
            pageSize, "", "", new HashMap<>(0));
        return tasks.stream().map(this::cast2ApplyedMap).collect(Collectors.toList());
    }
}
