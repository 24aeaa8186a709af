/*
 * Collects workflow constants. These are the start-node labels, two public stencil maps filled
 * from WfNodeEnum in a static initializer, and regex patterns for ${model.x}, ${proc.x} and
 * disp(...) in expressions. Small nested enums cover query counts, bill lock status, expression
 * context, query and audit results, new-bill mode, custom variable types and request status. Both
 * stencil maps are filled together by putStencil, so they start with the same keys. Being public
 * mutable HashMaps, they are shared by every caller.
 */
package kd.bos.nocode.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 无代码流程的常量
 */
public final class WfConsts {

    private WfConsts() {
    }

    public static final String NODE_START_TRIGGERMODE_NAME = "触发方式";
    public static final String NODE_START_START_TIME_NAME = "流程有效期";
    public static final String NODE_START_END_TIME_NAME = "流程截止日期";
    public static final String NODE_START_LOOP_TYPE_NAME = "指定周期";
    public static final String NODE_START_TRIGGER_TIME_NAME = "触发时间";

    /** 设计器元素（节点编码）对应的图标 */
    public static final Map<String, String> MAPPING_STENCIL_ICON = new HashMap<>(16);

    /** 设计器元素（节点编码）对应的背景色 */
    public static final Map<String, String> MAPPING_STENCIL_BG = new HashMap<>(16);

    static {
        // Nine stencil ids are mapped here; the gateway and end nodes of WfNodeEnum are not put
        // into these maps.
        putStencil("StartSignalEvent", WfNodeEnum.NoCodeWfNodeStart);
        putStencil("NoCodeAuditTask", WfNodeEnum.NoCodeWfNodeAudit);
        putStencil("NoCodeUserTask", WfNodeEnum.NoCodeWfNodeUserInput);
        putStencil("NoCodeNotifyTask", WfNodeEnum.NoCodeWfNodeNotify);
        putStencil("NoCodeJudgeTask", WfNodeEnum.NoCodeWfNodeJudge);
        putStencil("NoCodeCalculateAutoTask", WfNodeEnum.NoCodeWfNodeCalculate);
        putStencil("NoCodeUpdateBillAutoTask", WfNodeEnum.NoCodeWfNodeUpdateBill);
        putStencil("NoCodeQueryDataAutoTask", WfNodeEnum.NoCodeWfNodeQueryData);
        putStencil("NoCodeNewBillAutoTask", WfNodeEnum.NoCodeWfNodeNewBill);
    }

    /**
     * Writes the icon and the background under the same stencil key so the two maps stay aligned;
     * a repeated stencil would overwrite both entries.
     */
    private static void putStencil(String stencil, WfNodeEnum node) {
        MAPPING_STENCIL_ICON.put(stencil, node.getIcon());
        MAPPING_STENCIL_BG.put(stencil, node.getBg());
    }

    /**
     * 查找数量
     */
    public enum QueryNumberEnum {
        /**
         * Constant names are lowercase and match their codes.
         */
        one("one", "单条"),
        multi("multi", "多条");

        private final String code;
        private final String name;

        QueryNumberEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        /**
         * Exact, case-sensitive match on code. A null or unknown code returns null, unlike
         * NewModeEnum, which falls back to a default.
         */
        public static QueryNumberEnum getByCode(String code) {
            for (QueryNumberEnum e : values()) {
                if (e.code.equals(code)) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * 单据在流程中的锁定状态（单据字段 LOCK_STATUS_KEY 的值）
     */
    public enum WfLockStatusEnum {
        /**
         * The lock status is stored as the string "0" or "1" in the bill field named by
         * LOCK_STATUS_KEY.
         */
        UNLOCKED("0"),
        LOCKED("1");

        public static final String LOCK_STATUS_KEY = "nclockstatus";

        private final String code;

        WfLockStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** 流程变量 ${model.字段} 与 ${proc.变量} 的模式 */
    public static final java.util.regex.Pattern varModelPattern = java.util.regex.Pattern.compile("\\$\\{model\\.(.+?)\\}");
    /**
     * Both variable patterns capture lazily, so "${model.a}+${model.b}" gives two matches, a and
     * b, rather than one match spanning both.
     */
    public static final java.util.regex.Pattern varProcPattern = java.util.regex.Pattern.compile("\\$\\{proc\\.(.+?)\\}");

    /** 表达式计算环境类型：普通公式、条件、消息通知 */
    public enum ExpressionCtxType {
        /**
         * Selects how an expression context is evaluated: as a formula, as a condition, or as
         * notification text.
         */
        DEFAULT,
        CONDITION,
        NOTIFY
    }

    /** 查询节点结果：有数据、无数据 */
    public enum QueryResultEnum {
        /**
         * Outcome of a query-data node, which splits the flow on whether any record was found.
         */
        HasData("HasData", "有数据"),
        NonData("NonData", "无数据");

        private final String code;
        private final String name;

        QueryResultEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    /** 审批结果：同意、终止 */
    public enum AuditResultEnum {
        /**
         * Outcome of an audit, used to pick the branch after an approval node.
         */
        Consent("consent", "同意"),
        Terminate("terminate", "终止");

        private final String code;
        private final String name;

        AuditResultEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    /** 整个表达式是一个流程变量 */
    public static final java.util.regex.Pattern varPattern = java.util.regex.Pattern.compile("^\\$\\{(model|proc)\\.[^}]+\\}$");
    /** 表达式里的字段显示值 disp(...) */
    public static final java.util.regex.Pattern VAR_DISP_PATTERN = java.util.regex.Pattern.compile("disp\\(.+?\\)");
    /** 整个表达式是字段选择 disp(...) */
    public static final java.util.regex.Pattern VAR_DISP_PATTERN_OF_FIELD = java.util.regex.Pattern.compile("^disp\\(.+\\)$");

    /** 新增单据方式：一条，或按多条记录逐条新增 */
    public enum NewModeEnum {
        /**
         * Constant names double as codes, because getByCode compares against name().
         */
        one, loop;

        /**
         * Case-sensitive match on the constant name. Any unknown or null code falls back to one,
         * so this never returns null.
         */
        public static NewModeEnum getByCode(String code) {
            for (NewModeEnum e : values()) {
                if (e.name().equals(code)) {
                    return e;
                }
            }
            return one;
        }
    }

    /** 自定义变量类型 */
    public enum CustomVarTypeEnum {
        /**
         * Value type of a user-defined flow variable, with a lowercase code.
         */
        TEXT("text"),
        NUMBER("number");

        private final String code;

        CustomVarTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** 接口请求状态 */
    public enum RequestStatus {
        /**
         * Carries only a Chinese display name for success or failure.
         */
        SUCCESS("成功"),
        FAIL("失败");

        private final String name;

        RequestStatus(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** 接口返回数量 */
    public enum ApiQueryNumberEnum {
        /**
         * Whether an API call returns one record or many; the constant names serve as the values.
         */
        single, multi
    }
}
