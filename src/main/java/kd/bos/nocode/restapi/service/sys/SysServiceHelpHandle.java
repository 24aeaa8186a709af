/*
 * Dispatches a system REST request to a handler chosen by its form id. SysServiceFormId.parse
 * turns the form id into a constant. Each listed constant then creates a new handler object, or
 * for COMMON calls the static router, and passes the whole parameter to it. The returned Pair
 * tells whether the request was taken. It holds true with the handler's result, or false with null
 * when the constant has no case or when an ADMIN_ORG request is not a tree query. There is no try
 * block, so exceptions from parse or from any handler reach the caller unchanged.
 */
package kd.bos.nocode.restapi.service.sys;

import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.sys.SysServiceFormId;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.wf.WfProcessCenterService;
import kd.bos.nocode.restapi.service.wf.WfProcessManageService;

public class SysServiceHelpHandle {

    private SysServiceHelpHandle() {
    }

    /**
     * A new handler is created for each call, so no handler state carries over between requests.
     */
    public static <T, R> Pair<Boolean, RestApiServiceData<R>> sysCustomHandle(RestApiParam<T> param) {
        RestApiServiceData<R> result = null;
        switch (SysServiceFormId.parse(param.getFormId())) {
            //应用
            case APP:
                result = new SysAppServiceImpl().handle(param);
                break;
            //模版
            case TEMPLATE:
                result = new SysTemplateServiceImpl().handle(param);
                break;
            case MENU:
                result = new SysMenuServiceImpl().handle(param);
                break;
            case FORM:
                result = new SysFormMetaServiceImpl().handle(param);
                break;
            //通用
            case COMMON:
                result = SysCommonServiceImpl.handle(param);
                break;
            case ADMIN_ORG:
                // Only tree queries are handled for admin orgs; any other parameter type is
                // reported as not handled rather than raising an error.
                if (param instanceof RestApiTreeQueryParam) {
                    result = new SysAdminOrgServiceImpl().handle(param);
                } else {
                    return new Pair<>(false, null);
                }
                break;
            case FILTER_CONFIG:
                result = new SysFilterConfigServiceImpl().handle(param);
                break;
            case STAT_CONFIG:
                result = new ListStatConfigServiceImpl().handle(param);
                break;
            case CARD_CONTAINER:
                result = new CardContainerServiceImpl().handle(param);
                break;
            case CARD:
                result = new CardServiceImpl().handle(param);
                break;
            case STAT_CARD:
                result = new StatCardApiServiceImpl().handle(param);
                break;
            case LIST_ORDER:
                result = new ListOrderServiceImpl().handle(param);
                break;
            case LIST_PAGE:
                result = new ListPageServiceImpl().handle(param);
                break;
            case ROLE:
                result = new SysRoleServiceImpl().handle(param);
                break;
            case RULE:
                result = new SysRuleServiceImpl().handle(param);
                break;
            case FORM_AUTH:
                result = new FormAuthServiceImpl().handle(param);
                break;
            case WF_CENTER:
                result = new WfProcessCenterService().handle(param);
                break;
            case WFMODEL:
                result = new SysWfModelServiceImpl().handle(param);
                break;
            case WF_MANAGE:
                result = new WfProcessManageService().handle(param);
                break;
            case CARD_SCHEMA:
                result = new CardSchemaApiServiceImpl().handle(param);
                break;
            case LIST_SCHEMA:
                result = new ListSchemaApiServiceImpl().handle(param);
                break;
            case ADMIN:
                result = new SysAdminServiceImpl().handle(param);
                break;
            case PLAT:
                result = new SysPlatformServiceImpl().handle(param);
                break;
            // Constants without a case here are reported as not handled instead of throwing.
            default:
                return new Pair<>(false, null);
        }
        // The flag is true whenever a case ran, even if the handler returned null.
        return new Pair<>(true, result);
    }

}
