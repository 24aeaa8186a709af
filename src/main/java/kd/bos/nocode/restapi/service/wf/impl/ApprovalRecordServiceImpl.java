/*
 * Builds the approval history of a no-code workflow for one business record, grouped by process
 * instance id. getApprovalRecords reads detail-log rows through NoCodeWorkflowServiceHelper and
 * turns each row into an ApprovalRecord with cast2ApprovalRecord. That conversion classifies the
 * node type, derives a display state and message, and works out what the current user may do with
 * the record. Repeated notify rows are then dropped, and each instance's list is sorted newest
 * first. A start record is synthesized when the log lacks one, and an end record is synthesized
 * for finished instances that lack one. Workflow metadata, definitions, initiators and process
 * status are read through WfProcessRequestContext.get(), while the running-state and withdraw
 * checks call NoCodeWorkflowServiceHelper directly.
 */
package kd.bos.nocode.restapi.service.wf.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.FlowChartStatusEnum;
import kd.bos.nocode.constant.WfNodeEnum;
import kd.bos.nocode.constant.WfTaskHandleResultEnum;
import kd.bos.nocode.ext.constant.WfProcessStatusEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.restapi.api.model.ApprovalRecord;
import kd.bos.nocode.restapi.api.model.ApproverInfo;
import kd.bos.nocode.restapi.api.model.DecisionOption;
import kd.bos.nocode.restapi.api.model.DecisionOptionVO;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.service.wf.ApprovalRecordService;
import kd.bos.nocode.restapi.service.wf.WfProcessRequestContext;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessInitiator;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance fields. Every method works only on its arguments plus lookups through
 * WfProcessRequestContext.get(), RequestContext.get() and the static helpers.
 */
public class ApprovalRecordServiceImpl implements ApprovalRecordService {

    private static final Log log = LogFactory.getLog(ApprovalRecordServiceImpl.class);

    /**
     * Map key for a node's display name in the entries that getDisAllowList builds.
     */
    public static final String NAME = "name";

    /**
     * Keys of the map returned by getHandleStateMap. cast2ApprovalRecord reads the final state and
     * its description back out under these keys.
     */
    public static final String HANDLE_STATE = "handleState";

    public static final String HANDLE_STATE_DESC = "handleStateDesc";

    /**
     * Matches a whole string made of letters followed by digits and captures the letters, so
     * CalculateAutoTask12 gives CalculateAutoTask. parseSubCategory applies it to the part of an
     * activity id after the last underscore.
     */
    private static final Pattern CAPTURE_SUB_CATEGORY = Pattern.compile("^([A-Za-z]+)\\d+$");

    /**
     * Loaded once, when the class initializes. getMessage shows it for a gateway row whose error
     * contains the noOutgoingSequenceError key.
     */
    private static final String NO_OUTGOING_MESSAGE = ResManager.loadKDString("不符合条件", "ApprovalRecordServiceImpl_0", "BOS_NOCODE");

    /**
     * Row property holding the node's display name, which getNodeName reads for every node type
     * except end.
     */
    private static final String ACTIVITY_NAME = "activityName";

    private static final String ERROR_MESSAGE = "errorMessage";

    /**
     * Returns an empty map when no rows are left after filtering. Otherwise it returns one list
     * per process instance id, ordered by sortApprovalRecordList, with a start record appended at
     * the tail and an end record inserted at the head when the log lacks them. The collection
     * returned by the helper is modified in place.
     */
    @Override
    @NotNull
    public Map<Long, List<ApprovalRecord>> getApprovalRecords(String entityNumber, String businessKey) {

        DynamicObjectCollection sourceRecords = NoCodeWorkflowServiceHelper.getNoCodeFlowApprovalRecordsFromDetailLog(businessKey, entityNumber);
        // EndTerminateEvent rows are removed before conversion, so they never become records and
        // are also absent when isEndNodeError later scans sourceRecords.
        sourceRecords.removeIf(e -> e.getString("category").equalsIgnoreCase("EndTerminateEvent"));

        if (CollectionUtils.isEmpty(sourceRecords)) {
            return new HashMap<>(0);
        }

        // cast2ApprovalRecord returns null for notify rows that have neither an opinion nor an
        // error, and the filter drops those here.
        List<ApprovalRecord> targetRecords = sourceRecords.stream().map(this::cast2ApprovalRecord)
                .filter(Objects::nonNull).collect(Collectors.toList());

        // Deduplication runs on the flat list before grouping by instance. Its key is node id plus
        // channel only, so the first matching row across all instances is the one kept.
        targetRecords = removeDuplicateNotifyNodeRecords(targetRecords);

        Map<Long, List<ApprovalRecord>> procInstId2ApprovalRecordList = targetRecords.stream()
                .collect(Collectors.groupingBy(ApprovalRecord::getProcInstId));
        // 按处理时间排序
        Iterator<Map.Entry<Long, List<ApprovalRecord>>> iterator = procInstId2ApprovalRecordList.entrySet().iterator();
        // A new map is filled instead of updating entries in place, because sortApprovalRecordList
        // returns a new list rather than sorting the old one.
        Map<Long, List<ApprovalRecord>> finalProcInstId2ApprovalRecordList = new HashMap<>(procInstId2ApprovalRecordList.size());
        while (iterator.hasNext()) {
            Map.Entry<Long, List<ApprovalRecord>> entry = iterator.next();
            Long procInstId = entry.getKey();
            List<ApprovalRecord> approvalRecordList = entry.getValue();
            // Sorting must come first, because addStartNode and addEndNode both take element 0,
            // the newest record, as the source of instance, definition, entity and business key
            // values.
            approvalRecordList = sortApprovalRecordList(approvalRecordList);
            // Start is handled before end because addEndNode inserts at index 0. In the other
            // order, addStartNode would read the synthesized end record as its source.
            if (notStartNode(approvalRecordList)) {
                addStartNode(approvalRecordList);
            }
            if (noEndNode(approvalRecordList)) {
                addEndNode(approvalRecordList, sourceRecords);
            }
            finalProcInstId2ApprovalRecordList.put(procInstId, approvalRecordList);
        }

        return finalProcInstId2ApprovalRecordList;
    }

    /**
     * 重复的通知节点只保留1个
     *
     * @param records
     * @return
     */
    private List<ApprovalRecord> removeDuplicateNotifyNodeRecords(List<ApprovalRecord> records) {
        // Keeps every non-notify record, but only the first notify record per node id plus
        // channel, and preserves input order. Example: notify rows (n1,sms), (n1,sms), (n1,mail)
        // leave (n1,sms) and (n1,mail).
        List<ApprovalRecord> resultList = new ArrayList<>(records.size());
        Set<String> existNotifyNodeUnionKeys = new HashSet<>(16);
        for (ApprovalRecord record : records) {
            // 非通知节点直接添加
            if (record.getWfNodeEnum() != WfNodeEnum.NoCodeWfNodeNotify) {
                resultList.add(record);
                continue;
            }

            // 通知节点需要判断是否存在重复
            String unionKey = record.getNodeId() + record.getChannel();
            // Set.add returns false for a key already seen, which is what skips the later
            // duplicates.
            if (existNotifyNodeUnionKeys.add(unionKey)) {
                resultList.add(record);
            }

        }
        return resultList;
    }

    /**
     * 是否缺少开始节点
     *
     * @param approvalRecordList
     * @return
     */
    private boolean notStartNode(List<ApprovalRecord> approvalRecordList) {
        // True when no record in the list is typed as a start node; such lists get a record built
        // by addStartNode.
        return approvalRecordList.stream().noneMatch(e -> e.getWfNodeEnum() == WfNodeEnum.NoCodeWfNodeStart);
    }

    /**
     * 是否缺少结束节点
     *
     * @param approvalRecordList
     * @return
     */
    private boolean noEndNode(List<ApprovalRecord> approvalRecordList) {
        // True when no record is typed as an end node, though addEndNode still adds nothing for
        // instances that are running.
        return approvalRecordList.stream().noneMatch(e -> e.getWfNodeEnum() == WfNodeEnum.NoCodeWfNodeEnd);
    }

    /**
     * Returns a new list with end-node records first, then records without a handle time (pending
     * rows, see getHandleTime), then the rest by handle time, newest first. Example: end E,
     * pending P and times 10:00 and 09:00 sort to E, P, 10:00, 09:00.
     */
    @NotNull
    private List<ApprovalRecord> sortApprovalRecordList(List<ApprovalRecord> approvalRecordList) {
        approvalRecordList = approvalRecordList.stream().sorted((e1, e2) -> {
            // The end-node checks come before the time checks, so an end record leads whatever its
            // handle time.
            if (e1.getWfNodeEnum() == WfNodeEnum.NoCodeWfNodeEnd) {
                return -1;
            }
            if (e2.getWfNodeEnum() == WfNodeEnum.NoCodeWfNodeEnd) {
                return 1;
            }
            if (Objects.isNull(e1.getHandleTime()) && Objects.nonNull(e2.getHandleTime())) {
                return -1;
            }
            if (Objects.isNull(e2.getHandleTime()) && Objects.nonNull(e1.getHandleTime())) {
                return 1;
            }
            if (Objects.isNull(e1.getHandleTime()) && Objects.isNull(e2.getHandleTime())) {
                return 0;
            }
            // Reversed arguments give descending order. Both times are non-null here because every
            // null case has already returned above.
            return e2.getHandleTime().compareTo(e1.getHandleTime());
        }).collect(Collectors.toList());
        return approvalRecordList;
    }

    /**
     * 补一个发起人节点
     *
     * @param value
     */
    private void addStartNode(List<ApprovalRecord> value) {
        // Builds the initiator record from the newest record's instance and definition ids. It
        // returns without adding anything when the workflow metadata or the initiator is not
        // found. The record gets id 0, an empty task id and the launch state, and it is appended
        // last, which is the earliest position in newest-first order.
        if (CollectionUtils.isEmpty(value)) {
            return;
        }

        ApprovalRecord lastRecord = value.get(0);
        Long procInstId = lastRecord.getProcInstId();
        Long procDefId = lastRecord.getProcDefId();

        NoCodeWfMetaData noCodeWfMetaData = WfProcessRequestContext.get().getNoCodeWfMetaDataByProcDefId(procDefId);
        if (Objects.isNull(noCodeWfMetaData)) {
            return;
        }
        // The start node from the metadata supplies only the node id of the synthesized record.
        NoCodeWfNodeStart startNodeInfo = NoCodeWfMetaHelper.getStartNode(noCodeWfMetaData);

        ProcessInitiator processInitiator = WfProcessRequestContext.get().getProcessInitiatorByProcInstId(procInstId);
        if (Objects.isNull(processInitiator)) {
            return;
        }

        ApprovalRecord startNode = new ApprovalRecord();
        startNode.setId(0L);
        startNode.setProcInstId(lastRecord.getProcInstId());
        startNode.setProcDefId(lastRecord.getProcDefId());
        startNode.setProcessName(lastRecord.getProcessName());
        startNode.setNodeId(startNodeInfo.getId());
        startNode.setNodeName("发起人");
        Long startUserId = processInitiator.getId();
        // Avatar paths are looked up for the initiator alone, and a missing map entry leaves the
        // avatar null in the ApproverInfo.
        Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(Lists.newArrayList(startUserId), true);
        List<ApproverInfo> approverInfos = new ArrayList<>(1);
        approverInfos.add(new ApproverInfo(startUserId + "", processInitiator.getName().toString(), userAvatarPath.get(startUserId)));
        startNode.setApproverInfos(approverInfos);
        startNode.setHandleTime(processInitiator.getStartTime());
        startNode.setHandleState(WfTaskHandleResultEnum.launch.toString());
        startNode.setHandleStateDesc(WfTaskHandleResultEnum.launch.getDesc());
        startNode.setEntityNumber(lastRecord.getEntityNumber());
        startNode.setBusinessKey(lastRecord.getBusinessKey());
        startNode.setTaskId("");
        startNode.setMessage("");
        // The node type is set from the start class's simple name, the same naming that
        // getNodeTypeDeprecated passes to WfNodeEnum.valueOf.
        startNode.setNodeType(NoCodeWfNodeStart.class.getSimpleName());
        startNode.setFlowChartStatus(WfTaskHandleResultEnum.getFlowChartStatus(WfTaskHandleResultEnum.launch.toString()));
        value.add(startNode);
    }

    /**
     * 补一个流程结束节点
     *
     * @param value
     */
    private void addEndNode(List<ApprovalRecord> value, DynamicObjectCollection sourceRecords) {

        // Adds an end record only for instances that are no longer running and whose workflow
        // metadata is found. It is inserted at index 0 so it leads the newest-first list, matching
        // where sortApprovalRecordList puts real end records.
        if (CollectionUtils.isEmpty(value)) {
            return;
        }

        ApprovalRecord lastRecord = value.get(0);
        Long procInstId = lastRecord.getProcInstId();
        Long procDefId = lastRecord.getProcDefId();

        // A running instance has not ended, so no end record is shown for it yet.
        boolean inProcess = NoCodeWorkflowServiceHelper.inProcessByProcessInstanceId(procInstId);
        if (inProcess) {
            return;
        }

        // The state comes from the instance's process status (see getEndNodeHandleState). It is
        // overridden to done when the newest record's error contains the noOutgoingSequenceError
        // key.
        WfTaskHandleResultEnum endNodeHandleResult = getEndNodeHandleState(lastRecord.getBusinessKey(), procInstId);
        String errorMessage = lastRecord.getErrorMessage();
        if (StringUtils.isNotEmpty(errorMessage) && errorMessage.contains("bos.wf.runtime.noOutgoingSequenceError")) {
            endNodeHandleResult = WfTaskHandleResultEnum.done;
        }

        NoCodeWfMetaData noCodeWfMetaData = WfProcessRequestContext.get().getNoCodeWfMetaDataByProcDefId(procDefId);
        if (Objects.isNull(noCodeWfMetaData)) {
            return;
        }

        NoCodeWfNodeEnd endNodeInfo = NoCodeWfMetaHelper.getEndNode(noCodeWfMetaData);

        ApprovalRecord endNode = new ApprovalRecord();
        // Unlike the synthesized start record, the end record gets a freshly generated id and the
        // task id "0".
        endNode.setId(ID.genLongId());
        endNode.setTaskId("0");
        endNode.setNodeId(endNodeInfo.getId());
        endNode.setNodeName("流程结束");
        endNode.setNodeType(WfNodeEnum.NoCodeWfNodeEnd.toString());
        endNode.setNodeTypeName(getNodeTypeName(WfNodeEnum.NoCodeWfNodeEnd));
        endNode.setEntityNumber(lastRecord.getEntityNumber());
        endNode.setBusinessKey(lastRecord.getBusinessKey());
        endNode.setMessage("");
        endNode.setProcInstId(lastRecord.getProcInstId());
        endNode.setProcDefId(procDefId);
        endNode.setProcessName(lastRecord.getProcessName());
        endNode.setBg(WfNodeEnum.NoCodeWfNodeEnd.getBg());
        endNode.setIcon(WfNodeEnum.NoCodeWfNodeEnd.getIcon());
        endNode.setHandleState(endNodeHandleResult.toString());
        endNode.setHandleStateDesc(endNodeHandleResult.getDesc());
        // endType stores the id of the process status, read through the same lookup that
        // getEndNodeHandleState uses.
        endNode.setEndType(getProcessStatusByProcInstId(lastRecord.getBusinessKey(), lastRecord.getProcInstId()).getId());
        // The chart status depends on both the derived state and whether the raw rows held an
        // end-typed row for this instance.
        endNode.setFlowChartStatus(getEndNodeFlowChartStatus(endNodeHandleResult, isEndNodeError(sourceRecords, procInstId)));
        // The newest record's error message is carried onto the end record unchanged, even when it
        // is empty.
        endNode.setErrorMessage(errorMessage);

        value.add(0, endNode);

    }

    /**
     * addEndNode calls getId on this result directly, and getEndNodeHandleState compares it by
     * identity.
     */
    @NotNull
    private WfProcessStatusEnum getProcessStatusByProcInstId(String businessKey, Long procInstId) {
        return WfProcessRequestContext.get().getWfProcessStatusEnumByProcInstId(businessKey, procInstId);
    }

    /**
     * Scans the raw rows, which no longer include EndTerminateEvent rows, for an end-typed row of
     * the given instance. getNodeType is recomputed per row, and for unrecognized categories it
     * consults workflow metadata.
     */
    private boolean isEndNodeError(DynamicObjectCollection sourceRecords, Long procInstId) {
        return sourceRecords.stream().anyMatch(e -> e.getLong("procInstId") == procInstId
                && getNodeType(e) == WfNodeEnum.NoCodeWfNodeEnd);
    }

    private FlowChartStatusEnum getEndNodeFlowChartStatus(WfTaskHandleResultEnum endNodeHandleResult, boolean isEndNodeError) {
        if (isEndNodeError) {
            return FlowChartStatusEnum.exception_terminate;
        }
        if (endNodeHandleResult == WfTaskHandleResultEnum.done) {
            return FlowChartStatusEnum.done;
        }
        return FlowChartStatusEnum.todo;
    }

    /**
     * Maps process status to the end record's state. NORMAL becomes done, AUDIT_ABORT becomes
     * terminate, EXCEPTION_TERMINATE becomes exception_terminate and SUBMIT_WITHDRAW becomes
     * withdraw. Any other status, including null, becomes terminate.
     */
    private WfTaskHandleResultEnum getEndNodeHandleState(String businessKey, Long procInstId) {
        WfProcessStatusEnum processInstanceStatus = getProcessStatusByProcInstId(businessKey, procInstId);
        if (WfProcessStatusEnum.NORMAL == processInstanceStatus) {
            return WfTaskHandleResultEnum.done;
        } else if (WfProcessStatusEnum.AUDIT_ABORT == processInstanceStatus) {
            return WfTaskHandleResultEnum.terminate;
        } else if (WfProcessStatusEnum.EXCEPTION_TERMINATE == processInstanceStatus) {
            return WfTaskHandleResultEnum.exception_terminate;
        } else if (WfProcessStatusEnum.SUBMIT_WITHDRAW == processInstanceStatus) {
            return WfTaskHandleResultEnum.withdraw;
        }
        return WfTaskHandleResultEnum.terminate;
    }

    /**
     * Converts one log row, or returns null when getHandleStateMap does, which happens for a
     * notify row with no opinion and no error.
     */
    @Nullable
    private ApprovalRecord cast2ApprovalRecord(DynamicObject sourceRecord) {

        String channel = sourceRecord.getString("channel");
        String errorMessage = sourceRecord.getString("errorMessage");
        long messageId = sourceRecord.getLong("messageId");
        // The handle time is null for pending rows, and sortApprovalRecordList uses that to place
        // them ahead of handled ones.
        Date handleTime = getHandleTime(sourceRecord);
        long procDefId = sourceRecord.getLong("procDefId");
        String businessKey = sourceRecord.getString("businessKey");
        long procInstId = sourceRecord.getLong("procInstId");
        String handleState = sourceRecord.getString("handleState");
        String opinion = sourceRecord.getString("opinion");
        String activityId = sourceRecord.getString("activityId");
        WfNodeEnum nodeType = getNodeType(sourceRecord);
        // The state map is computed before the record exists because a null map means the row is
        // dropped entirely.
        Map<String, String> handleStateMap = getHandleStateMap(businessKey, procInstId, nodeType, errorMessage,
                handleState, opinion, sourceRecord);

        // 没有意见和异常的通知节点不展示
        if (MapUtils.isEmpty(handleStateMap)) {
            return null;
        }

        ApprovalRecord record = new ApprovalRecord();

        record.setId(sourceRecord.getLong("id"));
        String taskId = sourceRecord.getLong("taskId") + "";
        record.setTaskId(taskId);
        // 认为activityId就是nodeId
        record.setNodeId(activityId);
        record.setNodeName(getNodeName(nodeType, sourceRecord));
        record.setNodeType(nodeType.toString());
        record.setWfNodeEnum(nodeType);
        record.setNodeTypeName(getNodeTypeName(nodeType));
        record.setApproverInfos(getApproverInfos(sourceRecord, nodeType));
        record.setEntityNumber(sourceRecord.getString("entityNumber"));
        record.setBusinessKey(businessKey);
        record.setMessage(getMessage(sourceRecord, nodeType));
        record.setErrorMessage(sourceRecord.getString("errorMessage"));
        record.setProcInstId(procInstId);
        record.setChannel(channel);
        record.setMessageId(messageId);
        record.setProcDefId(procDefId);
        record.setProcessName(sourceRecord.getString("processName"));
        record.setHandleState(handleStateMap.get(HANDLE_STATE));
        record.setHandleStateDesc(handleStateMap.get(HANDLE_STATE_DESC));
        record.setFlowChartStatus(WfTaskHandleResultEnum.getFlowChartStatus(handleStateMap.get(HANDLE_STATE)));
        record.setHandleTime(handleTime);
        record.setBg(nodeType.getBg());
        record.setIcon(nodeType.getIcon());
        record.setNodeEntityNumber(sourceRecord.getString("nodeEntityNumber"));
        record.setNodeBusinessKey(sourceRecord.getString("nodeBusinessKey"));
        // These permission steps depend on order. canInputOrView and canHandle need the approvers
        // and handle state set above, and getDisAllowList reads isCanHandle, so it must run after
        // setCanHandle.
        record.setCanInputOrView(canInputOrView(record));
        record.setCanHandle(canHandle(record));
        getDisAllowList(record);
        record.setCanWithdraw(canWithdraw(record));
        // Decision options are loaded only for audit records still awaiting approval, which is the
        // same state that canHandle tests.
        if (nodeType == WfNodeEnum.NoCodeWfNodeAudit
                && WfTaskHandleResultEnum.willApproval.toString().equals(handleStateMap.get(HANDLE_STATE))) {
            record.setDecisionOptions(getDecisionOptions(procDefId, activityId));
        }
        return record;

    }

    /**
     * Finds the metadata node whose id equals the activity id and converts its decision options.
     * It returns an empty list when the metadata or the node is missing. A null option list also
     * ends in an empty list, because Optional.map turns a null result into empty. The cast expects
     * the matched node to be an audit node.
     */
    private List<DecisionOptionVO> getDecisionOptions(long procDefId, String activityId) {
        // 获取流程元数据
        NoCodeWfMetaData wfMetadata = WfProcessRequestContext.get().getNoCodeWfMetaDataByProcDefId(procDefId);
        if (Objects.isNull(wfMetadata)) {
            return new ArrayList<>(0);
        }
        return wfMetadata.getNodes().stream().filter(e -> Objects.equals(e.getId(), activityId)).findFirst()
                .map(NoCodeWfNodeAudit.class::cast).map(NoCodeWfNodeAudit::getDecisionOptions)
                .map(this::cast2DecisionOptionVOList).orElseGet(ArrayList::new);
    }

    /**
     * Keeps the number, name and must-input flag of each option, in their original order.
     */
    private List<DecisionOptionVO> cast2DecisionOptionVOList(List<DecisionOption> decisionOptions) {
        return decisionOptions.stream()
                .map(e -> DecisionOptionVO.of(e.getNumber(), e.getName(), e.isAuditMessageMustInput()))
                .collect(Collectors.toList());
    }

    /**
     * 是否可以撤回
     *
     * @param record
     * @return
     */
    private boolean canWithdraw(ApprovalRecord record) {
        // Only the process initiator may withdraw, so this returns false when no initiator is
        // known for the instance.
        ProcessInitiator processInitiator = WfProcessRequestContext.get()
                .getProcessInitiatorByProcInstId(record.getProcInstId());
        if (Objects.isNull(processInitiator)) {
            return false;

        }
        Long startId = processInitiator.getId();

        boolean isInitiator = (startId == RequestContext.get().getCurrUserId());

        return canWithdraw(isInitiator, record);
    }

    /**
     * For the initiator, withdrawal is allowed when the helper's errorInfo list is absent or
     * empty, and any listed error blocks it. Everyone else always gets false.
     */
    private boolean canWithdraw(boolean isInitiator, ApprovalRecord record) {
        if (isInitiator) {
            Long procInstId = record.getProcInstId();
            // 判断流程是否能发起撤回
            Map<String, List<String>> canWithdrawMap = NoCodeWorkflowServiceHelper
                    .canWithdrawByProcessInstanceId(procInstId);
            List<String> errorInfos = canWithdrawMap.get("errorInfo");

            return CollectionUtils.isEmpty(errorInfos);
        }
        return false;
    }

    /**
     * 能否审批
     *
     * @param record
     * @return
     */
    private boolean canHandle(ApprovalRecord record) {
        // True only when the current user is among the record's approvers and the record is an
        // audit node still in the willApproval state. The lambda reads record rather than its
        // argument, which is the same object.
        return canHandleInternal(record, e -> {
            return (WfNodeEnum.NoCodeWfNodeAudit.toString().equals(record.getNodeType())
                    && Objects.equals(record.getHandleState(), WfTaskHandleResultEnum.willApproval.toString()));
        });
    }

    /**
     * 业务人员指定驳回任务获取可驳回节点列表
     *
     * @param record
     */
    private void getDisAllowList(ApprovalRecord record) {
        // Walks up the parent chain from the record's node to list the nodes a task can be sent
        // back to. The starting node is skipped and each audit node met is added. The first
        // user-input node is added and ends the walk. A node whose class is in
        // WfProcessUtils.terminate, a missing node or a null parent also ends it. Example: chain
        // Input A, Audit B, Audit C with C current gives [B, A].
        if (!record.isCanHandle()) {
            record.setDisAllowNodeList(Collections.emptyList());
            return;
        }
        Long procDefId = record.getProcDefId();
        ProcessDefinitionInfo processDefinitionInfo = WfProcessRequestContext.get()
                .getProcessDefinitionInfoByProcDefId(procDefId);
        // The definition data is JSON, turned into a map and then into workflow metadata. This
        // walk reads ProcessDefinitionInfo rather than getNoCodeWfMetaDataByProcDefId.
        @SuppressWarnings("unchecked")
        Map<String, Object> loadModel = SerializationUtils.fromJsonString(processDefinitionInfo.getData(), Map.class);
        NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(loadModel, null);
        // 开始倒推
        List<NoCodeWfNode> nodes = noCodeWfMetaData.getNodes();
        String id = record.getNodeId();
        List<Map<String, Object>> ret = new ArrayList<>();
        while (id != null) {
            String finalId = id;
            Optional<NoCodeWfNode> node = nodes.stream().filter(s -> s.getId().equals(finalId)).findFirst();
            if (!node.isPresent()) {
                break;
            }
            NoCodeWfNode n = node.get();
            // The parent id is advanced before the checks, so the continue for the starting node
            // still moves the walk on.
            id = n.getParentId();
            if (n.getId().equals(record.getNodeId())) {
                continue;
            }
            // User input is checked before the terminate set, so a user-input node is listed even
            // if its class is also in that set.
            if (n instanceof NoCodeWfNodeUserInput) {
                ret.add(Maps.of("nodeId", n.getId(), NAME, n.getName()));
                break;
            }
            if (WfProcessUtils.terminate.contains(n.getClass())) {
                break;
            }
            if (n instanceof NoCodeWfNodeAudit) {
                ret.add(Maps.of("nodeId", n.getId(), NAME, n.getName()));
            }
        }
        record.setDisAllowNodeList(ret);
        // Sending back is offered only when the walk found at least one node.
        record.setCanDisallow(!ret.isEmpty());
    }

    /**
     * End-typed rows always get the same fixed name that addEndNode gives its synthesized record.
     * All other rows use the row's activity name.
     */
    private String getNodeName(WfNodeEnum wfNodeEnum, DynamicObject sourceRecord) {
        if (wfNodeEnum == WfNodeEnum.NoCodeWfNodeEnd) {
            return "流程结束";
        }
        return sourceRecord.getString(ACTIVITY_NAME);
    }

    private String getNodeTypeName(WfNodeEnum wfNodeEnum) {
        return wfNodeEnum.getName();
    }

    /**
     * 能否补录
     *
     * @param record
     * @return
     */
    private boolean canInputOrView(ApprovalRecord record) {
        // True only when the current user is an approver of a user-input record still in the
        // willHandled state.
        return canHandleInternal(record, e -> {
            return (WfNodeEnum.NoCodeWfNodeUserInput.toString().equals(record.getNodeType())
                    && Objects.equals(record.getHandleState(), WfTaskHandleResultEnum.willHandled.toString()));
        });
    }

    /**
     * Approver ids are strings, so the current user id is turned into a string before the contains
     * check. The predicate runs only when the user is an approver, and an empty approver list
     * always gives false.
     */
    private boolean canHandleInternal(ApprovalRecord record, Predicate<ApprovalRecord> predicate) {
        List<String> handleIds = record.getApproverInfos().stream().map(ApproverInfo::getHandlerId)
                .collect(Collectors.toList());
        long currentUserId = RequestContext.get().getCurrUserId();
        return handleIds.contains(currentUserId + "") && predicate.test(record);
    }

    /**
     * 根据记录类别确定节点类型
     *
     * @param sourceRecord
     * @return
     */
    private WfNodeEnum getNodeType(DynamicObject sourceRecord) {
        // Maps the row's category to a node type. AutoMicroServiceTask rows are refined by the
        // suffix of the activity id, and any other category not listed falls back to a metadata
        // lookup.
        String category = sourceRecord.getString("category");
        String activityId = sourceRecord.getString("activityId");
        WfNodeEnum nodeTypeEnum;
        switch (category) {
            //审批节点
            case "AuditTask": {
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeAudit;
                break;
            }
            //填报节点
            case "UserTask": {
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeUserInput;
                break;
            }
            //开始节点
            case "StartSignalEvent":
            case "StartTimeEvent": {
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeStart;
                break;
            }
            case "EndNoneEvent": {
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeEnd;
                break;
            }
            case "NotifyTask": {
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeNotify;
                break;
            }
            case "JudgeTask": {
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeJudge;
                break;
            }
            case "AutoMicroServiceTask": {
                nodeTypeEnum = handleAutoMicroServiceTaskCategory(activityId, sourceRecord);
                break;
            }
            default: {
                nodeTypeEnum = getNodeTypeDeprecated(sourceRecord);
            }
        }
        return nodeTypeEnum;
    }

    /**
     * Uses the letter prefix parsed from the activity id to pick one of four automatic task types.
     * An empty or unrecognized prefix falls back to the metadata lookup.
     */
    private WfNodeEnum handleAutoMicroServiceTaskCategory(String activityId, DynamicObject sourceRecord) {
        WfNodeEnum nodeTypeEnum;
        String subCategory = parseSubCategory(activityId);
        switch (subCategory) {
            case "CalculateAutoTask": {
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeCalculate;
                break;
            }
            case "UpdateBillAutoTask": {
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeUpdateBill;
                break;
            }
            case "QueryDataAutoTask": {
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeQueryData;
                break;
            }
            case "NewBillAutoTask": {
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeNewBill;
                break;
            }
            default: {
                nodeTypeEnum = getNodeTypeDeprecated(sourceRecord);
            }
        }
        return nodeTypeEnum;
    }

    /**
     * 历史遗留逻辑
     *
     * @param sourceRecord
     * @return
     */
    @Deprecated
    private WfNodeEnum getNodeTypeDeprecated(DynamicObject sourceRecord) {
        // Finds the metadata node whose id equals the row's activity id and uses its class simple
        // name as the WfNodeEnum constant name. It throws RestApiException when the metadata is
        // missing. When no node matches, or the name matches no constant, valueOf throws
        // IllegalArgumentException.
        long procDefId = sourceRecord.getLong("procDefId");
        String activityId = sourceRecord.getString("activityId");
        NoCodeWfMetaData noCodeWfMetaData = WfProcessRequestContext.get().getNoCodeWfMetaDataByProcDefId(procDefId);
        if (Objects.isNull(noCodeWfMetaData)) {
            throw new RestApiException("获取流程元数据失败");
        }

        return WfNodeEnum.valueOf(noCodeWfMetaData.getNodes().stream()
                .filter(e -> Objects.equals(activityId, e.getId())).map(e -> e.getClass().getSimpleName()).findFirst()
                .orElse(""));
    }

    @NotNull
    private String parseSubCategory(String activityId) {
        // Without an underscore, lastIndexOf gives -1 and substring(0) keeps the whole id.
        // Example: node_UpdateBillAutoTask3 becomes UpdateBillAutoTask3, from which the pattern
        // returns UpdateBillAutoTask. A suffix without trailing digits yields an empty string.
        int lastUnderlineIndex = activityId.lastIndexOf("_");
        activityId = activityId.substring(lastUnderlineIndex + 1);
        Matcher matcher = CAPTURE_SUB_CATEGORY.matcher(activityId);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * 获取审批人信息
     *
     * @param sourceRecord
     * @return
     */
    private List<ApproverInfo> getApproverInfos(DynamicObject sourceRecord, WfNodeEnum nodeType) {
        // 发起人节点,特殊处理
        if (nodeType == WfNodeEnum.NoCodeWfNodeStart) {
            // Start rows take their single approver from the startId, startName and startAvatar
            // properties instead of the assignee fields.
            return getStarterInfo(sourceRecord);
        }
        // Assignee id, name and avatar are parallel comma-separated lists paired by position, so
        // the three must hold the same number of entries. A blank id list gives no approvers.
        // Example: ids 1,2, names A,B and avatars x,y give (1,A,x) and (2,B,y).
        String assigneeId = sourceRecord.getString("assigneeId");
        String assignee = sourceRecord.getString("assignee");
        String assigneeAvatar = sourceRecord.getString("assigneeAvatar");
        if (StringUtils.isBlank(assigneeId)) {
            return new ArrayList<>(0);
        }

        String[] assigneeIdArray = assigneeId.split(",");
        String[] assigneeArray = assignee.split(",");
        String[] assigneeAvatarArray = assigneeAvatar.split(",");
        List<ApproverInfo> approverInfos = new ArrayList<>(assigneeIdArray.length);
        for (int i = 0; i < assigneeIdArray.length; i++) {
            String id = assigneeIdArray[i];
            String name = assigneeArray[i];
            String avatar = assigneeAvatarArray[i];
            ApproverInfo approverInfo = new ApproverInfo(id, name, avatar);
            approverInfos.add(approverInfo);
        }

        return approverInfos;
    }

    /**
     * Always returns exactly one entry, built from the row's start fields as they are stored.
     */
    private List<ApproverInfo> getStarterInfo(DynamicObject sourceRecord) {
        String startId = sourceRecord.getString("startId");
        String startName = sourceRecord.getString("startName");
        String startAvatar = sourceRecord.getString("startAvatar");
        List<ApproverInfo> approverInfos = new ArrayList<>(1);
        ApproverInfo approverInfo = new ApproverInfo(startId, startName, startAvatar);
        approverInfos.add(approverInfo);
        return approverInfos;
    }

    /**
     * Rows whose raw state is willApproval or willHandled, ignoring case, get no handle time, and
     * all others use the row's createDate. Because the raw state is checked, a dismissed row that
     * getHandleStateMap shows as pending still keeps its createDate.
     */
    @Nullable
    private Date getHandleTime(DynamicObject sourceRecord) {
        String handleState = sourceRecord.getString("handleState");
        return handleState.equalsIgnoreCase(WfTaskHandleResultEnum.willApproval.toString())
                || handleState.equalsIgnoreCase(WfTaskHandleResultEnum.willHandled.toString()) ? null
                : sourceRecord.getDate("createDate");
    }

    /**
     * 签字意见/元素内容/处理状态/异常信息
     *
     * @param sourceRecord
     * @param nodeType
     * @return
     */
    private String getMessage(DynamicObject sourceRecord, WfNodeEnum nodeType) {
        // End rows show nothing, and audit and user-input rows show the opinion. Notify rows show
        // the exception-terminate description when the opinion is fail, and a fixed text
        // otherwise. For other types, a gateway whose error has the noOutgoingSequenceError key
        // shows NO_OUTGOING_MESSAGE. Any other non-blank error shows the exception-terminate
        // description, and everything else shows the fixed text.
        String opinion = sourceRecord.getString("opinion");
        if (nodeType == WfNodeEnum.NoCodeWfNodeEnd) {
            return "";
        } else if (nodeType == WfNodeEnum.NoCodeWfNodeAudit || nodeType == WfNodeEnum.NoCodeWfNodeUserInput) {
            return opinion;
        } else if (nodeType == WfNodeEnum.NoCodeWfNodeNotify) {
            if ("fail".equalsIgnoreCase(opinion)) {
                return WfTaskHandleResultEnum.exception_terminate.getDesc();
            } else {
                return "完成";
            }
        } else {
            String errorMessage = sourceRecord.getString("errorMessage");
            if (StringUtils.isNotBlank(errorMessage)
                    && errorMessage.contains("bos.wf.runtime.noOutgoingSequenceError")
                    && nodeType == WfNodeEnum.NoCodeWfNodeGateway) {
                return NO_OUTGOING_MESSAGE;
            }
            // A non-gateway row whose error has the noOutgoingSequenceError key fails this test
            // and falls through to the fixed text.
            if (StringUtils.isNotBlank(errorMessage)
                    && !errorMessage.contains("bos.wf.runtime.noOutgoingSequenceError")) {
                // 表示流程是因异常终止/中断
                return WfTaskHandleResultEnum.exception_terminate.getDesc();
            } else {
                return "完成";
            }
        }
    }

    /**
     * Start, end and notify rows return early with both entries set. Audit and user-input rows
     * keep the raw state unless an error other than noOutgoingSequenceError marks them
     * exception_terminate. All other rows become done or exception_terminate. Returns null only
     * for notify rows whose opinion and error are both blank.
     */
    @Nullable
    private Map<String, String> getHandleStateMap(String businessKey, long procInstId, WfNodeEnum nodeType,
                                                  String errMsg, String handleState, String opinion, DynamicObject sourceRecord) {
        Map<String, String> handleStateMap = new HashMap<>(2);
        handleStateMap.put(HANDLE_STATE, handleState);

        String resultName = "";
        // resultName is optional on the row; when it is absent the value stays empty and no custom
        // description is applied.
        if (sourceRecord.containsProperty("resultName")) {
            resultName = sourceRecord.getString("resultName");
        }

        // 开始节点和结束节点处理特殊, 格式上需要特殊处理对齐格式
        if (nodeType == WfNodeEnum.NoCodeWfNodeStart) {
            handleStateMap.put(HANDLE_STATE, WfTaskHandleResultEnum.launch.toString());
            handleStateMap.put(HANDLE_STATE_DESC, WfTaskHandleResultEnum.launch.getDesc());
            return handleStateMap;

        } else if (nodeType == WfNodeEnum.NoCodeWfNodeEnd) {

            // End rows reuse the process-status mapping that addEndNode applies to synthesized end
            // records.
            WfTaskHandleResultEnum endNodeHandleState = getEndNodeHandleState(businessKey, procInstId);
            handleStateMap.put(HANDLE_STATE, endNodeHandleState.toString());
            handleStateMap.put(HANDLE_STATE_DESC, endNodeHandleState.getDesc());
            return handleStateMap;

        } else if (nodeType == WfNodeEnum.NoCodeWfNodeNotify) {
            if (StringUtils.isBlank(opinion) && StringUtils.isBlank(errMsg)) {
                // 通知节点,没有意见和异常则不显示在表格
                return null;
            }

            WfTaskHandleResultEnum resultEnum = WfTaskHandleResultEnum.done;
            // 通知节点,如果存在异常则显示中断/异常终止
            if ("fail".equalsIgnoreCase(opinion)
                    || (!StringUtils.isBlank(errMsg) && !errMsg.contains("bos.wf.runtime.noOutgoingSequenceError"))) {
                resultEnum = WfTaskHandleResultEnum.exception_terminate;
            }

            handleStateMap.put(HANDLE_STATE, resultEnum.toString());
            handleStateMap.put(HANDLE_STATE_DESC, resultEnum.getDesc());
            return handleStateMap;

        } else if (nodeType == WfNodeEnum.NoCodeWfNodeAudit || nodeType == WfNodeEnum.NoCodeWfNodeUserInput) {
            // 异常终止, 如果是审批节点出现异常,其余节点都是中断（错误信息：bos.wf.runtime.noOutgoingSequenceError）
            if (StringUtils.isNotEmpty(errMsg)
                    && !errMsg.contains("bos.wf.runtime.noOutgoingSequenceError")) {
                handleStateMap.put(HANDLE_STATE, WfTaskHandleResultEnum.exception_terminate.toString());
            }

        } else { // 其余节点都认为是可以都没有审批和填报的节点,如果存在异常终止或者异常,则为中断

            if (StringUtils.isNotEmpty(errMsg)
                    && !errMsg.contains("bos.wf.runtime.noOutgoingSequenceError")) {
                handleStateMap.put(HANDLE_STATE, WfTaskHandleResultEnum.exception_terminate.toString());
            } else {
                handleStateMap.put(HANDLE_STATE, WfTaskHandleResultEnum.done.toString());
            }
        }

        // Checked against the raw state and applied after the branches, so a dismissed audit row
        // shows as willApproval and a dismissed user-input row as willHandled. This holds even
        // when the error check above set exception_terminate, and it lets canHandle and
        // canInputOrView treat such rows as pending. Example: an audit row with raw state
        // dismissed and no error gets state willApproval and its standard description.
        if (WfTaskHandleResultEnum.dismissed.toString().equalsIgnoreCase(handleState)) {
            if (nodeType == WfNodeEnum.NoCodeWfNodeAudit) {
                handleStateMap.put(HANDLE_STATE, WfTaskHandleResultEnum.willApproval.toString());
            } else if (nodeType == WfNodeEnum.NoCodeWfNodeUserInput) {
                handleStateMap.put(HANDLE_STATE, WfTaskHandleResultEnum.willHandled.toString());
            }
        }

        // 处理状态描述
        handleStateMap.put(HANDLE_STATE_DESC,
                WfTaskHandleResultEnum.getHandleStateDesc(handleStateMap.get(HANDLE_STATE)));

        // 审批节点可能存在自定义审批结果
        if (nodeType == WfNodeEnum.NoCodeWfNodeAudit && StringUtils.isNotBlank(resultName)) {
            handleStateMap.put(HANDLE_STATE_DESC, resultName);
        }

        return handleStateMap;
    }

}
