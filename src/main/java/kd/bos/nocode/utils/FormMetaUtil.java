/*
 * Static lookups over form and app metadata, built on MetadataDao, AppMetaServiceHelper and
 * queries of bos_formmeta. The menu helpers keep only menus without a form id or whose form still
 * exists, and getMenuFormIdsByAppId reduces those menus to a set of form ids. createNewAppMeta
 * copies fields from an app record into AppMetadata, and checkMenuCount compares the count of
 * no-code forms with a limit read from a system property.
 */
package kd.bos.nocode.utils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMenuInfo;
import kd.bos.id.ID;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 表单、应用元数据工具类
 */
public class FormMetaUtil {

    private FormMetaUtil() {
    }

    /**
     * 应用的有效菜单：非表单菜单，或表单仍存在的表单菜单
     */
    public static List<AppMenuInfo> getValidMenusByAppId(String appId) {
        // A menu with a null or empty form id is kept; otherwise NcEntityTypeUtil.isFormExist
        // decides, so menus pointing at forms that no longer exist drop out.
        return AppMetaServiceHelper.getAppMenusInfoByAppId(appId).stream()
                .filter(m -> m.getFormId() == null || m.getFormId().isEmpty() || NcEntityTypeUtil.isFormExist(m.getFormId()))
                .collect(Collectors.toList());
    }

    /**
     * 表单所属应用的 id
     */
    public static String getAppIdByFormNumber(String formNumber) {
        // Two lookups: the number is resolved to a form id under the Form category, then that id
        // to its app id.
        return MetadataDao.getAppIdByFormId(MetadataDao.getIdByNumber(formNumber, MetaCategory.Form));
    }

    /**
     * 表单所属应用的 id
     */
    public static String getAppIdByFormId(String formId) {
        return MetadataDao.getAppIdByFormId(formId);
    }

    /**
     * 应用的有效菜单所指的表单 id
     */
    public static Set<String> getMenuFormIdsByAppId(String appId) {
        // Null and empty form ids are removed and duplicates collapse into one, since several
        // menus may point to the same form.
        return getValidMenusByAppId(appId).stream()
                .map(AppMenuInfo::getFormId)
                .filter(id -> id != null && !id.isEmpty())
                .collect(Collectors.toSet());
    }

    /**
     * 可用于 URL 的新标识：数字（应用、表单、页面的 id 按数字读取）
     */
    public static String genIdUrlFriendly() {
        // The generated long id is written as decimal text.
        return String.valueOf(ID.genLongId());
    }

    /**
     * 表单数量是否超过上限（设置 nocode.form.limit），超过时返回提示，否则为 null
     */
    public static String checkMenuCount() {
        // A missing or empty property means no limit, so null is returned; a non-numeric value
        // makes Integer.parseInt throw.
        String limit = System.getProperty("nocode.form.limit");
        if (limit == null || limit.isEmpty()) {
            return null;
        }
        int count = kd.bos.servicehelper.QueryServiceHelper.query("bos_formmeta", "id",
                new kd.bos.orm.query.QFilter("modeltype", "=", "NoCodeModel").toArray()).size();
        // The limit counts as reached at equality: with limit "50" and 50 no-code forms the
        // message is returned.
        return count >= Integer.parseInt(limit) ? "表单数量已达上限：" + limit : null;
    }

    /**
     * 新应用的元数据：取应用对象的编码、名称、描述、图标、所属云等基本信息
     */
    public static AppMetadata createNewAppMeta(DynamicObject app) {
        AppMetadata meta = new AppMetadata();
        meta.setId(app.getString("id"));
        meta.setNumber(app.getString("number"));
        meta.setName(new LocaleString(app.getString("name")));
        meta.setDescription(new LocaleString(app.getString("description")));
        meta.setImage(app.getString("image"));
        meta.setBizCloudId(app.getString("bizcloud"));
        meta.setVersion(app.getString("version"));
        meta.setDbRoute(app.getString("dbroute"));
        meta.setDeployStatus(app.getString("deploystatus"));
        meta.setIsv(app.getString("isv"));
        // visible defaults to true when the property is absent or its value is null; only a stored
        // false hides the app.
        meta.setVisible(!app.containsProperty("visible") || app.get("visible") == null || app.getBoolean("visible"));
        // 已保存过的应用（如复制的应用）保留其菜单
        AppMetadata saved = AppMetaServiceHelper.loadAppMetadataById(meta.getId());
        // When nothing is loaded for the id, the new metadata keeps the menus it started with.
        if (saved != null) {
            meta.setAppMenus(saved.getAppMenus());
        }
        return meta;
    }

    /**
     * 全部表单的 id
     */
    public static Set<String> getAllFormIds() {
        // A null filter applies no condition, so every bos_formmeta row is read and its id
        // collected into a set.
        return QueryServiceHelper.query("bos_formmeta", "id", null).stream()
                .map(f -> f.getString("id")).collect(Collectors.toSet());
    }

    public static String getFormNumberById(String formId) {
        return MetadataDao.getNumberById(formId);
    }

    public static String getFormIdByNumber(String formNumber) {
        return MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
    }
}
