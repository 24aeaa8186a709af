package kd.bos.nocode.ext.constant;

/**
 * 流程中心工作项类型
 */
public enum WfTaskTypeEnum {
    /** 待办 */
    toHandle,
    /** 已办 */
    handled,
    /** 在办申请 */
    toApply,
    /** 已办申请 */
    applyed,
    /** 我发起的（在办和已办） */
    toApply_and_applyed,
    /** 流程管理 */
    process_manage
}
