/*
 * Maps the form ids that platform services handle themselves to constants, each holding the id it
 * matches. Resolution is a case-insensitive scan in declaration order. Any id that is unknown, or
 * null, resolves to NONE.
 */
package kd.bos.nocode.restapi.api.sys;

/**
 * 由平台服务自行处理的表单标识。实体数据直接由这些实体承载的用实体编码，其余用路由名。
 */
public enum SysServiceFormId {

    APP("bos_devportal_bizapp"),
    TEMPLATE("bos_nocode_templateconfig"),
    MENU("menu"),
    FORM("bos_formmeta"),
    COMMON("common"),
    ADMIN_ORG("bos_adminorg"),
    FILTER_CONFIG("filter_config"),
    STAT_CONFIG("stat_config"),
    CARD_CONTAINER("bos_nocode_cardcontainer"),
    CARD("bos_nocode_card"),
    STAT_CARD("bos_nocode_stat_card"),
    LIST_ORDER("list_order"),
    LIST_PAGE("list_page"),
    ROLE("role"),
    RULE("rule"),
    FORM_AUTH("form_auth"),
    WF_CENTER("wf_center"),
    WFMODEL("wfmodel"),
    WF_MANAGE("wf_manage"),
    CARD_SCHEMA("bos_nocode_cardschema"),
    LIST_SCHEMA("bos_nocode_list_schema"),
    ADMIN("admin"),
    PLAT("plat"),
    /**
     * 普通表单，不由平台服务处理
     */
    NONE(null),
    ;

    private final String formId;

    SysServiceFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * @return 表单标识对应的常量，不是平台服务的表单（含 null）返回 {@link #NONE}
     */
    public static SysServiceFormId parse(String formId) {
        // NONE's own id is null, and equalsIgnoreCase(null) is false, so the loop never matches
        // NONE; it is reached only through the fallback.
        if (formId != null) {
            for (SysServiceFormId value : values()) {
                // Matching ignores case, so "BOS_FORMMETA" resolves to FORM.
                if (formId.equalsIgnoreCase(value.formId)) {
                    return value;
                }
            }
        }
        return NONE;
    }
}
