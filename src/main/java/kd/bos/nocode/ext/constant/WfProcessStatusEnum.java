/*
 * Maps workflow process status codes to end states with display names.
 */
package kd.bos.nocode.ext.constant;

/**
 * 流程实例状态（与工作流的业务流程状态编码对应）
 */
public enum WfProcessStatusEnum {
    NORMAL("normal", "正常结束"),
    AUDIT_ABORT("auditAbort", "审批终止"),
    EXCEPTION_TERMINATE("exceptionTerminate", "异常终止"),
    SUBMIT_WITHDRAW("submitWithdraw", "撤回");

    private final String id;
    private final String name;

    WfProcessStatusEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches ids ignoring case, so auditabort finds AUDIT_ABORT; an unknown or null id falls back
     * to NORMAL instead of null.
     */
    public static WfProcessStatusEnum getById(String id) {
        for (WfProcessStatusEnum e : values()) {
            if (e.id.equalsIgnoreCase(id)) {
                return e;
            }
        }
        return NORMAL;
    }
}
