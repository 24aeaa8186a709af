package kd.bos.nocode.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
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
}
