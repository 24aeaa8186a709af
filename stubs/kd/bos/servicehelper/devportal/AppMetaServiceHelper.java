// Stand-in for the platform's kd.bos.servicehelper.devportal.AppMetaServiceHelper: apps and their menus as rows of
// bos_devportal_bizapp (menus in its entry), stubs/kd/bos/entity/entities.json.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetaServiceHelper {

    private AppMetaServiceHelper() {
    }

    /** The app's metadata, or null where there is no such app. */
    public static AppMetadata loadAppMetadataById(String appId) {
        return loadApp(new QFilter("id", "=", appId));
    }

    /** The same; the stand-in keeps no runtime copy apart. */
    public static AppMetadata loadAppMetadataById(String appId, boolean loadRuntime) {
        return loadAppMetadataById(appId);
    }

    public static AppMetadata loadAppMetadataByNumber(String appNumber) {
        return loadApp(new QFilter("number", "=", appNumber));
    }

    private static AppMetadata loadApp(QFilter filter) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", filter.toArray());
        if (app == null) {
            return null;
        }
        AppMetadata meta = new AppMetadata();
        meta.setId(app.getString("id"));
        meta.setNumber(app.getString("number"));
        meta.setName(new LocaleString(app.getString("name")));
        // the version the app was made with, where its row keeps one
        meta.getAppElement().setVersion(app.getString("version"));
        for (DynamicObject m : app.getDynamicObjectCollection("menus")) {
            AppMenuElement menu = new AppMenuElement();
            menu.setId(m.getString("id"));
            menu.setFormId(m.getString("formid"));
            menu.setFormNumber(m.getString("formnumber"));
            menu.setName(new LocaleString(m.getString("name")));
            // the menu's settings are a JSON object, empty where none were saved
            String parameter = m.getString("parameter");
            menu.setParameter(parameter == null || parameter.isEmpty() ? "{}" : parameter);
            // a menu saved without its own id or parent (older rows) is a visible top menu
            if (m.getString("menuid") != null) {
                menu.setId(m.getString("menuid"));
                menu.setVisible(String.valueOf(m.getBoolean("visible")));
            }
            menu.setParentId(m.getString("parentid") == null ? meta.getId() : m.getString("parentid"));
            menu.setMenuType(m.getString("menutype"));
            menu.setSeq((short) m.getInt("menuseq"));
            meta.getAppMenus().add(menu);
        }
        return meta;
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        List<AppMenuInfo> ret = new ArrayList<>();
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        for (DynamicObject m : app == null ? List.<DynamicObject>of() : app.getDynamicObjectCollection("menus")) {
            AppMenuInfo menu = new AppMenuInfo();
            menu.setFormId(m.getString("formid"));
            menu.setName(new LocaleString(m.getString("name")));
            menu.setMenuType(m.getString("menutype"));
            ret.add(menu);
        }
        return ret;
    }

    /** Saves the app's metadata (the app row and its menus): {success: true}. */
    public static Map<String, Object> save(AppMetadata app) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(app.getId(), "bos_devportal_bizapp");
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
            row.set("id", app.getId());
            // a new app: its creator is the current user
            row.set("creater", kd.bos.context.RequestContext.get().getCurrUserId());
            row.set("createdate", new java.util.Date());
        }
        row.set("number", app.getNumber());
        // the basic information the metadata carries
        Object[][] info = {{"name", app.getName()}, {"description", app.getDescription()}, {"image", app.getImage()},
                {"bizcloud", app.getBizCloudId()}, {"version", app.getVersion()}, {"dbroute", app.getDbRoute()},
                {"deploystatus", app.getDeployStatus()}, {"isv", app.getIsv()}, {"visible", app.getVisible()}};
        for (Object[] field : info) {
            if (field[1] != null) {
                row.set((String) field[0], field[1]);
            }
        }
        DynamicObjectCollection menus = row.getDynamicObjectCollection("menus");
        menus.clear();
        java.util.Set<AppMenuElement> saved = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (AppMenuElement menu : app.getAppMenus()) {
            if (!saved.add(menu)) {
                continue;
            }
            DynamicObject m = menus.addNew();
            m.set("menuid", menu.getId());
            m.set("parentid", menu.getParentId());
            m.set("menutype", menu.getMenuType());
            m.set("visible", Boolean.parseBoolean(menu.getVisible()));
            m.set("menuseq", menu.getSeq() == null ? 0 : (int) menu.getSeq());
            m.set("formid", menu.getFormId());
            m.set("formnumber", menu.getFormNumber());
            m.set("name", menu.getName() == null ? null : menu.getName().getLocaleValue());
            m.set("parameter", menu.getParameter());
        }
        ORM.save(new DynamicObject[]{row});
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    /** Saves the app's row as it is (its basic information): {success: true}. */
    public static Map<String, Object> save(DynamicObject app) {
        ORM.save(new DynamicObject[]{app});
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    /** The stand-in keeps no app cache: nothing to clean. */
    public static void cleanAppMetaCache(String appId) {
    }

    /** The app's metadata from the cache: the stand-in reads it each time. */
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean loadRuntime) {
        return loadAppMetadataById(appId);
    }

    /** The app's deployment file: "<number>.app" holding its row (id, number, name, description, image, menus) as JSON. */
    public static List<DeployFile> getAppDeployFile(String bizAppId) {
        List<DeployFile> files = new ArrayList<>();
        DynamicObject app = BusinessDataServiceHelper.loadSingle(bizAppId, "bos_devportal_bizapp");
        if (app != null) {
            com.alibaba.fastjson.JSONObject content = new com.alibaba.fastjson.JSONObject(true);
            for (String field : new String[]{"id", "number", "name", "description", "image"}) {
                content.put(field, app.getString(field));
            }
            com.alibaba.fastjson.JSONArray menus = new com.alibaba.fastjson.JSONArray();
            for (DynamicObject m : app.getDynamicObjectCollection("menus")) {
                com.alibaba.fastjson.JSONObject menu = new com.alibaba.fastjson.JSONObject(true);
                for (String field : new String[]{"formid", "formnumber", "name", "menutype", "parameter"}) {
                    menu.put(field, m.getString(field));
                }
                menus.add(menu);
            }
            content.put("menus", menus);
            files.add(new DeployFile(app.getString("number") + ".app", content.toJSONString(), "BizApp"));
        }
        return files;
    }

    /** Deploys an app's deployment file (getAppDeployFile) in the cloud: the app row and its menus; the app ids. */
    public static List<String> deployAppMetadata(String content, String bizCloudId) {
        com.alibaba.fastjson.JSONObject file = com.alibaba.fastjson.JSON.parseObject(content);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(file.getString("id"), "bos_devportal_bizapp");
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
            row.set("id", file.getString("id"));
        }
        for (String field : new String[]{"number", "name", "description", "image"}) {
            row.set(field, file.getString(field));
        }
        row.set("bizcloud", bizCloudId);
        row.set("visible", true);
        DynamicObjectCollection menus = row.getDynamicObjectCollection("menus");
        menus.clear();
        for (Object o : file.getJSONArray("menus")) {
            com.alibaba.fastjson.JSONObject menu = (com.alibaba.fastjson.JSONObject) o;
            DynamicObject m = menus.addNew();
            menu.forEach(m::set);
        }
        ORM.save(new DynamicObject[]{row});
        return java.util.Collections.singletonList(row.getString("id"));
    }

    /** Deletes the app (its row and menus): {result: success}, or {result: fail, message}. */
    public static Map<String, Object> deleteApp(String appId) {
        Map<String, Object> result = new HashMap<>();
        boolean deleted = ORM.delete(EntityMetadataCache.getDataEntityType("bos_devportal_bizapp"), java.util.Collections.singletonList(appId)) > 0;
        result.put("result", deleted ? "success" : "fail");
        if (!deleted) {
            result.put("message", "应用不存在: " + appId);
        }
        return result;
    }

    /** The ISV of the app's forms. */
    public static String getIsvByAppId(String bizAppId) {
        DynamicObject[] forms = ORM.load(EntityMetadataCache.getDataEntityType("bos_formmeta"),
                new QFilter[]{new QFilter("bizappid", "=", bizAppId)}, null, 1);
        return forms.length == 0 ? null : forms[0].getString("isv");
    }

    /** The app's metadata as JSON: id, number, name, version and menus (id, parent, form, name, type, settings). */
    public static String serializeToJSONString(AppMetadata app, Object options) {
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject(true);
        json.put("id", app.getId());
        json.put("number", app.getNumber());
        json.put("name", app.getName() == null ? null : app.getName().getLocaleValue());
        json.put("version", app.getAppElement().getVersion());
        com.alibaba.fastjson.JSONArray menus = new com.alibaba.fastjson.JSONArray();
        for (AppMenuElement m : app.getAppMenus()) {
            com.alibaba.fastjson.JSONObject menu = new com.alibaba.fastjson.JSONObject(true);
            menu.put("id", m.getId());
            menu.put("parentId", m.getParentId());
            menu.put("formId", m.getFormId());
            menu.put("name", m.getName() == null ? null : m.getName().getLocaleValue());
            menu.put("menuType", m.getMenuType());
            menu.put("parameter", m.getParameter());
            menus.add(menu);
        }
        json.put("menus", menus);
        return json.toJSONString();
    }
}
