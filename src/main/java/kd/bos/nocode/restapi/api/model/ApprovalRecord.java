/*
 * Carries one handling record of a workflow node to the approval view: the process and node it
 * belongs to, how the node is drawn, who handled it, the outcome and what the viewing user may do
 * next. It is a mutable bean with a getter and setter for each field and no logic.
 * WfProcessUtils.getProcessStatusForApproval reads nodeName from the last record to build its
 * in-process text.
 */
package kd.bos.nocode.restapi.api.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.nocode.constant.FlowChartStatusEnum;
import kd.bos.nocode.constant.WfNodeEnum;

/**
 * 流程审批记录（一个节点的一条处理记录）。
 */
public class ApprovalRecord {

    /**
     * A primitive, so an unset record reads 0.
     */
    private long id;

    /**
     * Kept as text, while the process instance and definition ids below are boxed Longs that stay
     * null until set.
     */
    private String taskId;

    private Long procInstId;

    private Long procDefId;

    private String processName;

    private String nodeId;

    /**
     * It is appended to the in-process text, so a null name shows up there as null.
     */
    private String nodeName;

    /**
     * Type code and display name, set separately from wfNodeEnum and not kept in step with it.
     */
    private String nodeType;

    private String nodeTypeName;

    private WfNodeEnum wfNodeEnum;

    /**
     * 节点背景色
     */
    private String bg;

    /**
     * 节点图标
     */
    private String icon;

    /**
     * Starts as an empty list, so approvers can be added without a null check, but the setter can
     * replace it with null.
     */
    private List<ApproverInfo> approverInfos = new ArrayList<>();

    /**
     * Entity number and business key of the bill the process runs on; the node pair below holds
     * the same two kinds of value for the node, set independently.
     */
    private String entityNumber;

    private String businessKey;

    private String nodeEntityNumber;

    private String nodeBusinessKey;

    /**
     * 审批意见
     */
    private String message;

    /**
     * Error text kept apart from the approval message.
     */
    private String errorMessage;

    /**
     * 通知渠道
     */
    private String channel;

    /**
     * A primitive, so 0 when no message was set.
     */
    private long messageId;

    /**
     * State code and display text are set independently, and nothing here keeps them consistent.
     */
    private String handleState;

    private String handleStateDesc;

    /**
     * Status used to draw the flow chart, separate from handleState.
     */
    private FlowChartStatusEnum flowChartStatus;

    /**
     * Null until a handling time is set.
     */
    private Date handleTime;

    /**
     * 结束节点的流程状态
     */
    private String endType;

    /**
     * Permission flags for the viewing user default to false, so an unset record allows no action.
     */
    private boolean canHandle;

    private boolean canWithdraw;

    private boolean canInputOrView;

    private boolean canDisallow;

    /**
     * 可驳回的节点
     */
    private List<Map<String, Object>> disAllowNodeList;

    /**
     * Null until set, unlike approverInfos.
     */
    private List<DecisionOptionVO> decisionOptions;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Long getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(Long procInstId) {
        this.procInstId = procInstId;
    }

    public Long getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(Long procDefId) {
        this.procDefId = procDefId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeTypeName() {
        return nodeTypeName;
    }

    public void setNodeTypeName(String nodeTypeName) {
        this.nodeTypeName = nodeTypeName;
    }

    public WfNodeEnum getWfNodeEnum() {
        return wfNodeEnum;
    }

    public void setWfNodeEnum(WfNodeEnum wfNodeEnum) {
        this.wfNodeEnum = wfNodeEnum;
    }

    public String getBg() {
        return bg;
    }

    public void setBg(String bg) {
        this.bg = bg;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Returns the held list itself, so changes made through it alter this record.
     */
    public List<ApproverInfo> getApproverInfos() {
        return approverInfos;
    }

    /**
     * Stores the given list as it is; null is accepted.
     */
    public void setApproverInfos(List<ApproverInfo> approverInfos) {
        this.approverInfos = approverInfos;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getNodeEntityNumber() {
        return nodeEntityNumber;
    }

    public void setNodeEntityNumber(String nodeEntityNumber) {
        this.nodeEntityNumber = nodeEntityNumber;
    }

    public String getNodeBusinessKey() {
        return nodeBusinessKey;
    }

    public void setNodeBusinessKey(String nodeBusinessKey) {
        this.nodeBusinessKey = nodeBusinessKey;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getHandleState() {
        return handleState;
    }

    public void setHandleState(String handleState) {
        this.handleState = handleState;
    }

    public String getHandleStateDesc() {
        return handleStateDesc;
    }

    public void setHandleStateDesc(String handleStateDesc) {
        this.handleStateDesc = handleStateDesc;
    }

    public FlowChartStatusEnum getFlowChartStatus() {
        return flowChartStatus;
    }

    public void setFlowChartStatus(FlowChartStatusEnum flowChartStatus) {
        this.flowChartStatus = flowChartStatus;
    }

    public Date getHandleTime() {
        return handleTime;
    }

    public void setHandleTime(Date handleTime) {
        this.handleTime = handleTime;
    }

    public String getEndType() {
        return endType;
    }

    public void setEndType(String endType) {
        this.endType = endType;
    }

    public boolean isCanHandle() {
        return canHandle;
    }

    public void setCanHandle(boolean canHandle) {
        this.canHandle = canHandle;
    }

    public boolean isCanWithdraw() {
        return canWithdraw;
    }

    public void setCanWithdraw(boolean canWithdraw) {
        this.canWithdraw = canWithdraw;
    }

    public boolean isCanInputOrView() {
        return canInputOrView;
    }

    public void setCanInputOrView(boolean canInputOrView) {
        this.canInputOrView = canInputOrView;
    }

    public boolean isCanDisallow() {
        return canDisallow;
    }

    public void setCanDisallow(boolean canDisallow) {
        this.canDisallow = canDisallow;
    }

    public List<Map<String, Object>> getDisAllowNodeList() {
        return disAllowNodeList;
    }

    /**
     * Stores the caller's list as it is, without a copy.
     */
    public void setDisAllowNodeList(List<Map<String, Object>> disAllowNodeList) {
        this.disAllowNodeList = disAllowNodeList;
    }

    public List<DecisionOptionVO> getDecisionOptions() {
        return decisionOptions;
    }

    public void setDecisionOptions(List<DecisionOptionVO> decisionOptions) {
        this.decisionOptions = decisionOptions;
    }
}
