/*
 * Records app templates in the template-config entity, together with their visibility scope rows.
 * saveAppTemplate and saveTemplate both copy the same optional info keys through setInfo, save the
 * template, and then call saveScope with the template's id. queryTemplateAppIds lists every app
 * recorded as a template, and templateCheck uses that list to reject requests against such apps.
 * addUseTimes increments a template's stored use count.
 */
package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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
        // A null filter reads every template row; blank app ids are skipped and duplicates
        // collapse in the set.
        for (DynamicObject template : QueryServiceHelper.query("bos_nocode_templateconfig", "appid", null)) {
            String appId = template.getString("appid");
            if (appId != null && !appId.isEmpty()) {
                appIds.add(appId);
            }
        }
        return appIds;
    }

    private static final String TEMPLATE = "bos_nocode_templateconfig";

    /**
     * 记录应用模板：模板应用 appId、来源应用 sourceId 及名称、描述、图标等属性
     */
    public static void saveAppTemplate(Map<String, Object> config) {
        // A new template starts with type "1", the current user as creator and a use count of 0;
        // other fields come from setInfo, so keys absent from config stay unset.
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject(TEMPLATE);
        template.set("appid", config.get("appid"));
        template.set("sourceid", config.get("sourceId"));
        template.set("type", "1");
        template.set("creator", RequestContext.get().getCurrUserId());
        template.set("createdate", new Date());
        template.set("frequency", 0);
        setInfo(template, config);
        SaveServiceHelper.save(new DynamicObject[]{template});
        // Scope rows are written after the template is saved and point to it by its id.
        saveScope(template.getLong("id"), config);
    }

    /**
     * 编辑模板的属性（id 为模板id）
     */
    public static void saveTemplate(Map<String, Object> dataMap) {
        Object id = dataMap.get("id");
        // A null or empty id skips the load. That case, or an id with no stored row, ends in the
        // "template not found" exception.
        DynamicObject template = id == null || id.toString().isEmpty() ? null : BusinessDataServiceHelper.loadSingle(id, TEMPLATE);
        if (template == null) {
            throw new RestApiException("模板不存在：" + id);
        }
        setInfo(template, dataMap);
        SaveServiceHelper.save(new DynamicObject[]{template});
        saveScope(template.getLong("id"), dataMap);
    }

    /** 名称、描述、图标、图片、标签、组织 */
    private static void setInfo(DynamicObject template, Map<String, Object> dataMap) {
        // Each pair maps a request key to a template field, and all pairs use the same name. Only
        // keys present in the map are copied, so a key with a null value clears the field, while
        // an absent key leaves it as it is.
        String[][] keys = {{"name", "name"}, {"desc", "desc"}, {"icon", "icon"}, {"image", "image"}, {"tag", "tag"}, {"org", "org"}};
        for (String[] key : keys) {
            if (dataMap.containsKey(key[0])) {
                template.set(key[1], dataMap.get(key[0]));
            }
        }
    }

    /** 模板的可见范围：users、orgs（[{id}]），给出时整体替换 */
    @SuppressWarnings("unchecked")
    private static void saveScope(long templateId, Map<String, Object> dataMap) {
        // Each entry holds the request key, the scope entity and the column that stores the
        // referenced user or org id.
        String[][] scopes = {{"users", "bos_nocode_tpl_user", "userid"}, {"orgs", "bos_nocode_tpl_org", "orgid"}};
        for (String[] scope : scopes) {
            // A missing or non-list value leaves the existing scope rows untouched; an empty list
            // deletes them all.
            if (!(dataMap.get(scope[0]) instanceof List)) {
                continue;
            }
            // Deleting all rows for the template before inserting gives a whole replacement of the
            // scope.
            DeleteServiceHelper.delete(scope[1], new QFilter[]{new QFilter("templateid", "=", templateId)});
            List<DynamicObject> rows = new ArrayList<>();
            for (Map<String, Object> item : (List<Map<String, Object>>) dataMap.get(scope[0])) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(scope[1]);
                row.set("templateid", templateId);
                // Each item's id goes through String.valueOf and then parseLong, so numbers and
                // numeric strings both work; a missing id becomes "null" and throws
                // NumberFormatException.
                row.set(scope[2], Long.parseLong(String.valueOf(item.get("id"))));
                rows.add(row);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 模板使用次数加一
     */
    public static void addUseTimes(String templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE);
        if (template != null) {
            // Reads the stored count, adds one and saves; an id with no template does nothing.
            template.set("frequency", template.getInt("frequency") + 1);
            SaveServiceHelper.save(new DynamicObject[]{template});
        }
    }

    /**
     * 模板应用不可修改：请求的应用是模板应用时抛出异常
     */
    public static void templateCheck(RestApiParam<?> param) {
        // The app number is resolved to an id first; a number that doesn't resolve passes the
        // check.
        String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
        if (appId != null && queryTemplateAppIds().contains(appId)) {
            throw new RestApiException("模板应用不允许修改");
        }
    }
}
