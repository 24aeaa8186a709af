/*
 * Builds the status maps, column lists and lock status that the workflow center and process
 * management show. Both status builders return a map with handleState and handleStateDesc. A
 * running instance gets the value inProcess, and any other instance gets the id and name of a
 * WfProcessStatusEnum; the list variant also carries activityId. getWfLockStatus reads a bill's
 * lock field through the entity metadata cache and the business data service. removeVarSuffix
 * rewrites ${model.x_id} variable references, and all methods are static.
 */
package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.constant.WfProcessStatusEnum;
import kd.bos.nocode.ext.constant.WfTaskTypeEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.restapi.api.model.ApprovalRecord;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.EntityMetadataCache;

/**
 * 流程中心、流程管理的公共处理
 */
public final class WfProcessUtils {

    private WfProcessUtils() {
    }

    /**
     * Keys shared by both status maps, so list and approval callers read the same entries.
     */
    private static final String HANDLE_STATE = "handleState";
    private static final String HANDLE_STATE_DESC = "handleStateDesc";

    /** 驳回时倒推到这些节点即停止 */
    public static final Set<Class<? extends NoCodeWfNode>> terminate = new HashSet<>(Arrays.asList(NoCodeWfNodeStart.class));

    /**
     * 列表中流程实例的状态：未结束时为“当前节点名称 + 处理中”，结束时按结束类型
     */
    public static Map<String, Object> getProcessStatusForList(String endType, String activityId, String activityName,
                                                              boolean notEnded, String errorMessage) {
        // Capacity 4 holds the at most three entries put below without a resize.
        Map<String, Object> status = new HashMap<>(4);
        if (notEnded) {
            status.put(HANDLE_STATE, "inProcess");
            // With no node name the description is only the processing text; otherwise the node
            // name is prefixed, so activityName 审批 gives 审批处理中.
            status.put(HANDLE_STATE_DESC, activityName == null ? "处理中" : activityName + "处理中");
            status.put("activityId", activityId);
            return status;
        }
        // The result is dereferenced below with no null check.
        WfProcessStatusEnum statusEnum = WfProcessStatusEnum.getById(endType);
        // An instance that ends normally but carries a non-empty error message is reported as an
        // exception termination; any other end type keeps its own status even when there is an
        // error message.
        if (errorMessage != null && !errorMessage.isEmpty() && statusEnum == WfProcessStatusEnum.NORMAL) {
            statusEnum = WfProcessStatusEnum.EXCEPTION_TERMINATE;
        }
        status.put(HANDLE_STATE, statusEnum.getId());
        status.put(HANDLE_STATE_DESC, statusEnum.getName());
        return status;
    }

    /**
     * 审批记录中的流程状态
     */
    public static Map<String, Object> getProcessStatusForApproval(WfProcessStatusEnum processStatus, boolean inProcess,
                                                                  ApprovalRecord lastRecord) {
        Map<String, Object> status = new HashMap<>(4);
        if (inProcess) {
            status.put(HANDLE_STATE, "inProcess");
            // There is no null guard here, unlike the list variant, so lastRecord must be non-null
            // when inProcess is true; a null node name prints as null before the suffix.
            status.put(HANDLE_STATE_DESC, lastRecord.getNodeName() + "处理中");
        } else {
            // processStatus must be non-null on this branch, and lastRecord is not read here.
            status.put(HANDLE_STATE, processStatus.getId());
            status.put(HANDLE_STATE_DESC, processStatus.getName());
        }
        return status;
    }

    /**
     * 待办任务的类型描述
     */
    public static String getToHandleTaskTypeDesc(String category) {
        // Only a category equal to UserTask, ignoring case, is a fill-in task; any other value,
        // including null, is labelled an approval task.
        return "UserTask".equalsIgnoreCase(category) ? "填报任务" : "审批任务";
    }

    /**
     * 工作项列表的列配置
     */
    public static List<Map<String, Object>> getTaskListConfig(WfTaskTypeEnum taskType) {
        // Four common columns come first in this order, and then type-specific ones are appended;
        // each entry is a map of number (the data key) and name (the header).
        List<Map<String, Object>> config = new ArrayList<>();
        addColumn(config, "procDefName", "流程名称");
        addColumn(config, "entityName", "表单");
        addColumn(config, "startName", "发起人");
        addColumn(config, "createDate", "发起时间");
        // A null taskType throws NullPointerException here, and types without their own case fall
        // to default.
        switch (taskType) {
            case toHandle:
                addColumn(config, "activityName", "当前节点");
                break;
            case handled:
                addColumn(config, "handleStateDesc", "处理结果");
                addColumn(config, "handleTime", "处理时间");
                break;
            case process_manage:
                addColumn(config, "presentAssignee", "当前处理人");
                addColumn(config, "processStatus", "流程状态");
                addColumn(config, "endTime", "结束时间");
                break;
            // Any other task type shows the handle state and current handler columns.
            default:
                addColumn(config, "handleStateDesc", "流程状态");
                addColumn(config, "activityUserName", "当前处理人");
                break;
        }
        return config;
    }

    private static void addColumn(List<Map<String, Object>> config, String number, String name) {
        Map<String, Object> column = new HashMap<>(2);
        column.put("number", number);
        column.put("name", name);
        config.add(column);
    }

    /**
     * 单据在流程中的锁定状态（单据无锁定字段时为未锁定）
     */
    public static WfConsts.WfLockStatusEnum getWfLockStatus(String entityNumber, long pkId) {
        // When the entity has no lock-status property, the bill counts as unlocked and no data is
        // loaded; the metadata lookup result is dereferenced directly.
        if (EntityMetadataCache.getDataEntityType(entityNumber).findProperty(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY) == null) {
            return WfConsts.WfLockStatusEnum.UNLOCKED;
        }
        // Loads only the lock-status field of the bill with this primary key.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, entityNumber, WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
        // A missing bill or any value other than the LOCKED code counts as unlocked; the
        // comparison starts from the constant, so a null field value yields false.
        boolean locked = bill != null && WfConsts.WfLockStatusEnum.LOCKED.getCode().equals(bill.getString(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY));
        return locked ? WfConsts.WfLockStatusEnum.LOCKED : WfConsts.WfLockStatusEnum.UNLOCKED;
    }

    /** 去掉流程变量的 _id 后缀：${model.字段_id} 即 ${model.字段} */
    public static String removeVarSuffix(String varExpression) {
        // Each match runs reluctantly up to the first closing brace whose content ends in _id. For
        // example, a ${model.amount_id} b becomes a ${model.amount} b, while ${model.amount} and
        // ${model.x_id_y} stay unchanged. All occurrences are replaced, and null stays null.
        return varExpression == null ? null : varExpression.replaceAll("\\$\\{model\\.([^}]+?)_id\\}", "\\${model.$1}");
    }
}
