package kd.bos.nocode.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模板工具类
 */
public class NoCodeTemplateUtil {

    private NoCodeTemplateUtil() {
    }

    /**
     * 作为模板的应用id
     */
    public static Set<String> queryTemplateAppIds() {
        Set<String> appIds = new LinkedHashSet<>();
        for (DynamicObject template : QueryServiceHelper.query("bos_nocode_templateconfig", "appid", null)) {
            String appId = template.getString("appid");
            if (appId != null && !appId.isEmpty()) {
                appIds.add(appId);
            }
        }
        return appIds;
    }

    /**
     * 模板应用不可修改：请求的应用是模板应用时抛出异常
     */
    public static void templateCheck(RestApiParam<?> param) {
        String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
        if (appId != null && queryTemplateAppIds().contains(appId)) {
            throw new RestApiException("模板应用不允许修改");
        }
    }
}
