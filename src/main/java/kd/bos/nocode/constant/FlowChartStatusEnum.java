package kd.bos.nocode.constant;

/**
 * 流程图中节点的状态
 */
public enum FlowChartStatusEnum {
    /** 已完成 */
    done,
    /** 进行中 */
    doing,
    /** 未到达 */
    todo,
    /** 终止 */
    terminate,
    /** 异常终止 */
    exception_terminate
}
