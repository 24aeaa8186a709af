/*
 * Maps a stored task handle-state string to a Chinese description and to the status drawn on the
 * flow chart. Lookup goes through find, and the two public helpers supply their own fallback when
 * the state is unknown.
 */
package kd.bos.nocode.constant;

/**
 * 任务（节点）的处理结果
 */
public enum WfTaskHandleResultEnum {
    /**
     * Each state fixes its chart status; for example, willApproval and willHandled are in progress
     * (doing), while withdraw is shown like terminate.
     */
    launch("发起", FlowChartStatusEnum.done),
    willApproval("待审批", FlowChartStatusEnum.doing),
    willHandled("待填报", FlowChartStatusEnum.doing),
    approved("已同意", FlowChartStatusEnum.done),
    dismissed("已驳回", FlowChartStatusEnum.done),
    handled("已填报", FlowChartStatusEnum.done),
    done("已完成", FlowChartStatusEnum.done),
    terminate("已终止", FlowChartStatusEnum.terminate),
    exception_terminate("异常终止", FlowChartStatusEnum.exception_terminate),
    withdraw("已撤回", FlowChartStatusEnum.terminate);

    private final String desc;
    private final FlowChartStatusEnum flowChartStatus;

    WfTaskHandleResultEnum(String desc, FlowChartStatusEnum flowChartStatus) {
        this.desc = desc;
        this.flowChartStatus = flowChartStatus;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Case-insensitive match on the constant name; a null or unknown state gives null, which the
     * callers replace with a fallback.
     */
    private static WfTaskHandleResultEnum find(String handleState) {
        for (WfTaskHandleResultEnum e : values()) {
            if (e.name().equalsIgnoreCase(handleState)) {
                return e;
            }
        }
        return null;
    }

    /**
     * An unknown state is returned unchanged; for example, "APPROVED" gives "已同意", but "foo" gives
     * "foo".
     */
    public static String getHandleStateDesc(String handleState) {
        WfTaskHandleResultEnum e = find(handleState);
        return e == null ? handleState : e.desc;
    }

    public static FlowChartStatusEnum getFlowChartStatus(String handleState) {
        WfTaskHandleResultEnum e = find(handleState);
        return e == null ? FlowChartStatusEnum.todo : e.flowChartStatus;
    }
}
