/*
 * Tests the app, template, form and menu services by calling them directly with params shaped as
 * the servlet builds them, without an HTTP server. param() fills the request's URL, query map,
 * filter and body and, for a save param, its data list. Helpers built on it create apps, create
 * forms that carry one text field and one stored row, and save apps as templates. The tests then
 * check results through platform helpers for metadata, roles and table row counts. Tests cover
 * creating, listing, updating, re-owning and deleting apps, saving an app as a template and
 * creating an app from it, and the messages for bad input.
 */
package kd.bos.nocode.restapi.service.sys;

import static kd.bos.nocode.TestForms.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/** Apps (SysAppServiceImpl) and templates (SysTemplateServiceImpl) as the sys router calls them. */
class AppsTemplatesTest {

    private static final String APP_FORM = "bos_devportal_bizapp";
    private static final String TEMPLATE_FORM = "bos_nocode_templateconfig";

    @BeforeAll
    static void db() throws Exception {
        // The stub script must exit with 0 before any service is called.
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        // the platform has the tables the code's own SQL clears when an app goes
        kd.bos.entity.EntityMetadataCache.getDataEntityType("bos_nocode_form_auth");
    }


    /** A param as the servlet builds it for /v2/{app}/{form}?{query} with a JSON body {data: [...]}. */
    @SuppressWarnings("unchecked")
    static <P extends RestApiParam<Map<String, Object>>> P param(P param, String app, String form, Map<String, Object> body,
                                                                String filter, String... query) {
        // The query comes as key, value pairs. For example, ("page_no","1","page_size","1000")
        // becomes {page_no=1, page_size=1000}.
        Map<String, String> q = new HashMap<>();
        for (int i = 0; i < query.length; i += 2) {
            q.put(query[i], query[i + 1]);
        }
        // The URL has no query string. The query goes only into the map set below.
        String url = "/v2/" + app + "/" + form;
        param.setAppNumber(app);
        param.setFormId(form);
        param.getRequest().setFormId(form);
        param.getRequest().setUrl(url);
        param.getRequest().setFullRequestUrl(url);
        param.getRequest().setHttpQueryString(q);
        param.getRequest().setFilter(filter);
        param.getRequest().setData(body);
        // Only save params get a data list: the body's "data" copied into a mutable list, or an
        // empty one when absent.
        if (param instanceof RestApiSaveParam) {
            ((RestApiSaveParam) param).setDataList(new ArrayList<>((List<Map<String, Object>>) body.getOrDefault("data", List.of())));
        }
        return param;
    }

    static RestApiServiceData<RestApiSaveResult> saveApp(Map<String, Object> row) {
        // App saves are routed as app nocode, form bos_devportal_bizapp.
        return new SysAppServiceImpl().handle(param(new RestApiSaveParam(), "nocode", APP_FORM, map("data", List.of(row)), null));
    }

    static String createApp(String name) {
        RestApiServiceData<RestApiSaveResult> saved = saveApp(map("name", name, "image", "app.png", "description", "说明"));
        assertTrue(saved.isStatus(), saved.getMessage());
        // The new app's id is the first result item.
        return saved.getResponse().getData().getResult().get(0).getId();
    }

    static List<Map<String, Object>> rows(RestApiServiceData<RestApiQueryResult> data) {
        assertTrue(data.isStatus(), data.getMessage());
        return data.getResponse().getData().getRows();
    }

    static DynamicObject app(String id) {
        return BusinessDataServiceHelper.loadSingle(id, APP_FORM);
    }

    /** A blank form with a menu in the app, through the form service, and one text field: its id. */
    @SuppressWarnings("unchecked")
    static String createForm(String appId, String name) {
        // The form service is addressed by the app's number, not its id.
        String appNumber = app(appId).getString("number");
        RestApiServiceData<RestApiSaveResult> saved = new SysFormMetaServiceImpl().handle(param(new RestApiSaveParam(), appNumber, "bos_formmeta",
                map("data", List.of(map("name", name, "menuInfo", map("image", "order.png")))), null));
        assertTrue(saved.isStatus(), com.alibaba.fastjson.JSON.toJSONString(saved.getResponse()));
        String formId = saved.getResponse().getData().getResult().get(0).getId();
        // A text field (title, column ftitle) is appended to the designer metadata and saved. One
        // row with a nanoTime id is then inserted straight into t_nc_<form id>, so count() of a
        // fresh form is 1.
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId, "zh_CN");
        List<Map<String, Object>> fields = (List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
        fields.add(map("_Type_", "NoCodeTextField", "Id", "t1", "Key", "title", "FieldName", "ftitle", "ParentId", formId, "Name", map("zh_CN", "标题")));
        assertEquals(true, new NoCodeDesignerData().save(content).get("success"));
        DB.execute(DBRoute.meta, "insert into t_nc_" + formId + "(fid, ftitle) values (?, ?)", new Object[]{System.nanoTime(), "第一行"});
        return formId;
    }

    static List<String> formsOf(String appId) {
        List<String> ids = new ArrayList<>();
        // An app's forms are the form ids of its menus, in menu order.
        AppMetaServiceHelper.loadAppMetadataById(appId).getAppMenus().forEach(m -> ids.add(m.getFormId()));
        return ids;
    }

    @Test
    void createAnAppWithItsAdministratorRole() {
        // An app created by user 1 must have user 1 as creator and exactly one role, with user 1
        // assigned.
        String id = createApp("采购");
        DynamicObject app = app(id);
        assertEquals("采购", app.getString("name"));
        assertEquals("app.png", app.getString("image"));
        assertEquals(1L, app.getDynamicObject("creater").getLong("id"));
        List<kd.bos.permission.nocode.model.Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(id);
        assertEquals(1, roles.size());
        assertTrue(((RolePerm) NoCodePermissionServiceHelper.getRolePerm(roles.get(0).getId())).getAssignUserIds().contains(1L));
    }

    @Test
    void listAppsCreatedByMe() {
        String id = createApp("销售");
        // app_filter=1 with a page size of 1000 lists apps, and the new app must be flagged
        // manageable.
        List<Map<String, Object>> rows = rows(new SysAppServiceImpl().handle(param(new RestApiQueryParam(), "nocode", APP_FORM, new HashMap<>(),
                null, "app_filter", "1", "page_no", "1", "page_size", "1000")));
        Map<String, Object> row = rows.stream().filter(r -> id.equals(r.get("id"))).findFirst().orElseThrow();
        assertEquals("销售", row.get("name"));
        assertEquals(true, row.get("manage"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theAppTreeWithFormsHoldsTheAppsForm() {
        String id = createApp("树");
        String form = createForm(id, "树单");
        // getAppTree with withFormData gives nodes with value and children. The app's first child
        // must be its form.
        List<Map<String, Object>> rows = rows(new SysAppServiceImpl().handle(param(new RestApiQueryParam(), "nocode", APP_FORM, new HashMap<>(),
                null, "getAppTree", "true", "withFormData", "true")));
        Map<String, Object> app = rows.stream().filter(r -> id.equals(r.get("value"))).findFirst().orElseThrow();
        assertEquals(form, ((List<Map<String, Object>>) app.get("children")).get(0).get("value"));
    }

    @Test
    void updateAnAppsNameAndIcon() {
        String id = createApp("库存");
        // An update by id changes name and image only. The description left out of the request
        // must stay "说明".
        RestApiServiceData<RestApiSaveResult> saved = saveApp(map("id", id, "name", "仓库", "image", "stock.png"));
        assertTrue(saved.isStatus(), saved.getMessage());
        assertEquals(id, saved.getResponse().getData().getResult().get(0).getId());
        assertEquals("仓库", app(id).getString("name"));
        assertEquals("stock.png", app(id).getString("image"));
        assertEquals("说明", app(id).getString("description"), "a description the request omits is kept");
    }

    @Test
    void changeAnAppsCreatorMovesTheAdministratorRole() {
        String id = createApp("人事");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "hr" + System.nanoTime());
        user.set("name", "人事员");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{user});
        long uid = user.getLong("id");
        // Changing the creator uses the keys appId, createrId and oldCreatorId. The app's single
        // role must then hold the new user and no longer user 1.
        RestApiServiceData<RestApiSaveResult> saved = saveApp(map("appId", id, "createrId", String.valueOf(uid), "oldCreatorId", "1"));
        assertTrue(saved.isStatus(), saved.getMessage());
        assertEquals(uid, app(id).getDynamicObject("creater").getLong("id"));
        RolePerm admin = NoCodePermissionServiceHelper.getRolePerm(NoCodePermissionServiceHelper.getRoleByAppId(id).get(0).getId());
        assertTrue(admin.getAssignUserIds().contains(uid));
        assertFalse(admin.getAssignUserIds().contains(1L));
    }

    @Test
    void deleteAnAppWithItsFormsAndRoles() {
        String id = createApp("临时");
        String formId = createForm(id, "临时单");
        // The delete takes its target from the filter string. The app, its form metadata and its
        // roles must all be gone.
        RestApiServiceData<?> deleted = new SysAppServiceImpl().handle(param(new RestApiDeleteParam(), "nocode", APP_FORM, new HashMap<>(),
                "id EQ '" + id + "'"));
        assertTrue(deleted.isStatus(), deleted.getMessage());
        assertNull(app(id));
        assertNull(MetadataDao.readMeta(formId, kd.bos.metadata.dao.MetaCategory.Form));
        assertTrue(NoCodePermissionServiceHelper.getRoleByAppId(id).isEmpty());
    }

    @Test
    void anEmptyAppNameGetsTheCodesMessage() {
        // A name of one blank counts as empty, and the service throws rather than returning a
        // failed status.
        RestApiException e = assertThrows(RestApiException.class, () -> saveApp(map("name", " ", "image", "app.png")));
        assertEquals("应用名称不能为空", e.getMessage());
    }

    /** Saves the app as a template: the template's id. */
    static String saveAsTemplate(String appId, String name) {
        // The save result's id is the template's app. The template row is found by that app id,
        // and its own id is returned.
        RestApiServiceData<RestApiSaveResult> saved = saveApp(map("id", appId, "saveAsTemplate", true,
                "templateConfig", map("name", name, "desc", "模板说明", "icon", "tpl.png", "copyData", true)));
        assertTrue(saved.isStatus(), saved.getMessage());
        String templateApp = saved.getResponse().getData().getResult().get(0).getId();
        return BusinessDataServiceHelper.loadSingle(TEMPLATE_FORM, new QFilter("appid", "=", templateApp).toArray()).getString("id");
    }

    @Test
    void saveAnAppAsATemplateListItAndCreateAnAppFromIt() {
        String src = createApp("报修");
        String form = createForm(src, "报修单");
        String templateId = saveAsTemplate(src, "报修模板");

        // the template is a copy of the app with its forms (and their rows: copyData), kept out of the app list
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE_FORM);
        String templateApp = template.getString("appid");
        // The template's app must be among the template app ids, which keeps it out of the app
        // list.
        assertTrue(kd.bos.nocode.util.NoCodeTemplateUtil.queryTemplateAppIds().contains(templateApp));
        assertEquals("报修模板", app(templateApp).getString("name"));
        List<String> templateForms = formsOf(templateApp);
        assertEquals(1, templateForms.size());
        // The template gets its own copy of the form under a new id. With copyData it also holds
        // the one row.
        assertNotEquals(form, templateForms.get(0));
        assertEquals(1, count(templateForms.get(0)));

        // listed and viewed through the template service
        List<Map<String, Object>> rows = rows(new SysTemplateServiceImpl().handle(param(new RestApiQueryParam(), "nocode", TEMPLATE_FORM,
                new HashMap<>(), null, "template_filter", "1", "page_no", "1", "page_size", "100")));
        Map<String, Object> row = rows.stream().filter(r -> templateId.equals(String.valueOf(r.get("id")))).findFirst().orElseThrow();
        assertEquals("报修模板", row.get("name"));
        assertEquals(true, row.get("edit"));
        assertEquals("administrator", ((Map<?, ?>) row.get("creator")).get("number"));
        // Filtering by id gives exactly the one template, and page 2 with 10 per page must then be
        // empty.
        List<Map<String, Object>> one = rows(new SysTemplateServiceImpl().handle(param(new RestApiQueryParam(), "nocode", TEMPLATE_FORM,
                new HashMap<>(), "id EQ " + templateId, "page_no", "1", "page_size", "10")));
        assertEquals(1, one.size());
        assertEquals(templateApp, one.get(0).get("appid"));
        RestApiQueryParam secondPage = param(new RestApiQueryParam(), "nocode", TEMPLATE_FORM, new HashMap<>(), "id EQ " + templateId);
        secondPage.setPage_no(2);
        secondPage.setPage_size(10);
        assertTrue(rows(new SysTemplateServiceImpl().handle(secondPage)).isEmpty(), "page two of one template");

        // a new app from the template: its own copy of the forms; the template counts the use
        RestApiServiceData<RestApiSaveResult> created = saveApp(map("templateId", templateId, "name", "我的报修", "copyData", false));
        assertTrue(created.isStatus(), created.getMessage());
        String newApp = created.getResponse().getData().getResult().get(0).getId();
        assertTrue(app(newApp).getBoolean("visible"));
        assertEquals("我的报修", app(newApp).getString("name"));
        // with one administrator role (the template's copy), of which the creator is a member
        List<kd.bos.permission.nocode.model.Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(newApp);
        assertEquals(1, roles.size());
        assertTrue(NoCodePermissionServiceHelper.getRolePerm(roles.get(0).getId()).getAssignUserIds().contains(1L));
        List<String> newForms = formsOf(newApp);
        assertEquals(1, newForms.size());
        assertFalse(newForms.contains(templateForms.get(0)));
        assertEquals(0, count(newForms.get(0)));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE_FORM).getInt("frequency"));
    }

    @Test
    void anAppWithACustomPageSavesAsATemplateAndThePagesMenuDeletes() {
        String src = createApp("看板");
        String appNumber = app(src).getString("number");
        // A custom page is made through the form service with type custom. The template copy must
        // keep that menu type.
        RestApiServiceData<RestApiSaveResult> page = new SysFormMetaServiceImpl().handle(param(new RestApiSaveParam(), appNumber, "bos_formmeta",
                map("data", List.of(map("name", "首页", "type", "custom", "menuInfo", map("image", "page.png")))), null));
        assertTrue(page.isStatus(), page.getMessage());
        String pageId = page.getResponse().getData().getResult().get(0).getId();
        String templateApp = BusinessDataServiceHelper.loadSingle(saveAsTemplate(src, "看板模板"), TEMPLATE_FORM).getString("appid");
        assertEquals("custom", AppMetaServiceHelper.loadAppMetadataById(templateApp).getAppMenus().get(0).getMenuType());

        // Deleting the source app's only menu through the menu service must also delete the page's
        // form metadata.
        String menu = AppMetaServiceHelper.loadAppMetadataById(src).getAppMenus().get(0).getId();
        RestApiServiceData<?> deleted = new SysMenuServiceImpl().handle(param(new RestApiDeleteParam(), appNumber, "menu", new HashMap<>(),
                null, "id", menu));
        assertTrue(deleted.isStatus(), deleted.getMessage());
        assertTrue(formsOf(src).isEmpty());
        assertNull(MetadataDao.readMeta(pageId, kd.bos.metadata.dao.MetaCategory.Form));
    }

    @Test
    @SuppressWarnings("unchecked")
    void anAppReferringToAnotherAppsFormIsNoTemplate() {
        // The order form gets a reference field pointing at a form of another app, which must
        // block saving as a template.
        String other = createForm(createApp("客户"), "客户单");
        String appId = createApp("订货");
        String formId = createForm(appId, "订货单");
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId, "zh_CN");
        List<Map<String, Object>> fields = (List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
        fields.add(map("_Type_", "NoCodeRefBillField", "Id", "r1", "Key", "customer", "FieldName", "fcustomer", "ParentId", formId,
                "BillEntityIdEx", other, "PropsDisplay", "title"));
        assertEquals(true, new NoCodeDesignerData().save(content).get("success"));
        // The app count taken before must equal the count after the refusal, so no template app
        // copy is left behind.
        int apps = count(APP_FORM);
        Exception e = assertThrows(Exception.class, () -> saveApp(map("id", appId, "saveAsTemplate", true, "templateConfig", map("name", "订货模板"))));
        assertTrue(e.getMessage().contains("当前应用存在其他应用表单，无法保存为模板"), e.getMessage());
        // the half-made copy is gone again
        assertEquals(apps, count(APP_FORM));
    }

    @Test
    void deletingAMissingAppGetsTheCodesMessage() {
        // A filter naming no existing app makes the delete throw with the not-found message.
        RestApiException e = assertThrows(RestApiException.class, () -> new SysAppServiceImpl().handle(param(new RestApiDeleteParam(), "nocode",
                APP_FORM, new HashMap<>(), "id EQ 'nosuchapp'")));
        assertEquals("您要操作的数据在系统中不存在，可能已经被删除或者无权访问", e.getMessage());
    }

    /** How many rows the form has. */
    static int count(String formId) {
        // The alias of the data type is the table name. Its rows are counted on the meta route,
        // which also serves count(APP_FORM).
        String table = kd.bos.entity.EntityMetadataCache.getDataEntityType(formId).getAlias();
        return DB.query(DBRoute.meta, "select count(*) from " + table, new Object[0], rs -> {
            rs.next();
            return rs.getInt(1);
        });
    }
}
