/*
 * Integration tests of small system REST services, run against a local PostgreSQL: admin roles,
 * rules, permission queries, share links, template info, referenced-bill queries, list config and
 * biz buttons. data() saves a plain user, an app with one form menu, and a form whose metadata
 * holds two biz buttons and one form item, all named with a per-run numeric suffix. param() builds
 * request params the way the servlet does for /v2/{app}/{form}/{router} with query pairs and a
 * JSON body, and query() and save() send them to the common form. Tests switch to the plain user
 * with asUser(), and the @AfterEach hook restores the administrator.
 */
package kd.bos.nocode.restapi.service.sys;

import static kd.bos.nocode.TestForms.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.common.BizButtonQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ListConfigSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.PermissionQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.RefBillQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ShareServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ShareServiceSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.TemplateInfoServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.TemplateInfoServiceSaveImpl;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.DataRule;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The small sys services (admins, rules, permissions, shares, template info, referenced bills, list config, biz buttons). */
class SmallSysServicesTest {

    /** Digits only: the share list route takes a numeric app id. */
    private static final String RUN = String.valueOf(System.currentTimeMillis() % 1_000_000_000L);
    /**
     * The prefixes 9 here, f for FORM, and 7 and 8 in the tests keep the ids built from RUN
     * different from each other.
     */
    private static final String APP = "9" + RUN;
    private static final String FORM = "f" + RUN;
    /**
     * Set from the saved user and used by asUser(), the admin role and every role().
     */
    private static long userId;

    @BeforeAll
    static void data() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "u" + RUN);
        user.set("name", "普通用户" + RUN);
        // isadmin false makes this user a plain user for the permission checks.
        user.set("isadmin", false);
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        form.set("id", FORM);
        form.set("number", FORM);
        form.set("bizappid", APP);
        String button = "kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp";
        // The items are approve at index 2 with operationType audit, a FormAp at index 0, and
        // close at index 1 without an operationType.
        form.set("data", JSON.toJSONString(map("@type", "kd.bos.metadata.form.FormMetadata", "items", List.of(
                map("@type", button, "key", "approve", "name", map("zh_CN", "审批"), "index", 2, "operationType", "audit"),
                map("@type", "kd.bos.metadata.form.FormAp", "key", "billname", "index", 0),
                map("@type", button, "key", "close", "name", map("zh_CN", "关闭"), "index", 1)))));
        SaveServiceHelper.save(new DynamicObject[]{user, app(APP), form});
        // The user id exists only after the save.
        userId = user.getLong("id");
    }

    /** An app with one form menu. */
    private static DynamicObject app(String id) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", id);
        app.set("number", "app" + id);
        // The single menu points at FORM; the image in its parameter is what the template view
        // returns as the icon.
        DynamicObject menu = app.getDynamicObjectCollection("menus").addNew();
        menu.set("formid", FORM);
        menu.set("formnumber", FORM);
        menu.set("name", "采购");
        menu.set("menutype", "form");
        menu.set("parameter", "{\"image\":\"buy.png\"}");
        return app;
    }

    @AfterEach
    void administrator() {
        // Runs after every test, including a failed one, so a test that ends as the plain user
        // does not pass that user on to the next test.
        RequestContext.get().setCurrUserId(RequestContext.ADMIN_USER_ID);
    }


    /** A param as the servlet builds it for /v2/{app}/{form}/{router}?{query} with a JSON body. */
    @SuppressWarnings("unchecked")
    private static <P extends RestApiParam<Map<String, Object>>> P param(P param, String form, String router,
                                                                        Map<String, Object> body, String... query) {
        Map<String, String> q = new HashMap<>();
        // query holds key/value pairs in sequence; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < query.length; i += 2) {
            q.put(query[i], query[i + 1]);
        }
        String url = "/v2/" + APP + "/" + form + "/" + router;
        param.setAppNumber(APP);
        param.setFormId(form);
        // shareId is taken from the query pairs, and is null when absent.
        param.setShareId(q.get("shareId"));
        param.getRequest().setUrl(url);
        // The full URL repeats the query pairs joined with &, in HashMap iteration order, without
        // encoding.
        param.getRequest().setFullRequestUrl(q.isEmpty() ? url : url + "?" + q.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&")));
        param.getRequest().setHttpQueryString(q);
        param.getRequest().setData(body);
        // For save params the body's data list becomes the data list; a body without data gives an
        // empty list.
        if (param instanceof RestApiSaveParam) {
            List<Map<String, Object>> list = new ArrayList<>();
            ((List<Map<String, Object>>) body.getOrDefault("data", List.of())).forEach(list::add);
            ((RestApiSaveParam) param).setDataList(list);
        }
        return param;
    }

    private static RestApiQueryParam query(String router, String... query) {
        // Always targets the common form with an empty body.
        return param(new RestApiQueryParam(), "common", router, new HashMap<>(), query);
    }

    private static RestApiSaveParam save(String router, Map<String, Object> body, String... query) {
        return param(new RestApiSaveParam(), "common", router, body, query);
    }

    private static List<Map<String, Object>> rows(RestApiServiceData<RestApiQueryResult> data) {
        // Fails with the service's own message when the status is false.
        assertTrue(data.isStatus(), data.getMessage());
        return data.getResponse().getData().getRows();
    }

    private static Map<String, Object> perms(String... query) {
        // perm/func returns one row of permission flags such as view, add, edit and delete.
        return rows(new PermissionQueryImpl().execute(query("perm/func", query))).get(0);
    }

    private static void asUser() {
        RequestContext.get().setCurrUserId(userId);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> adminRole(String name) {
        // Lists admin roles through form bos_nocode_admin with an empty router and returns the row
        // with the given name, or null.
        RestApiServiceData<RestApiQueryResult> list = new SysAdminServiceImpl().handle(param(new RestApiQueryParam(), "bos_nocode_admin", "", new HashMap<>()));
        return rows(list).stream().filter(r -> name.equals(r.get("name"))).findFirst().orElse(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void adminsAreAddedListedAndRemoved() {
        String name = "平台管理员" + RUN;
        // A managing role whose single member is the plain user, whose id is sent as a string.
        Map<String, Object> body = map("data", List.of(map("name", name, "desc", "d", "manage", true,
                "users", List.of(map("id", String.valueOf(userId))))));
        RestApiServiceData<RestApiSaveResult> saved = new SysAdminServiceImpl().handle(param(new RestApiSaveParam(), "bos_nocode_admin", "", body));
        assertTrue(saved.isStatus());
        String id = saved.getResponse().getData().getResult().get(0).getId();

        Map<String, Object> role = adminRole(name);
        assertEquals(id, role.get("id"));
        assertEquals(true, role.get("manage"));
        // The listed role expands its users to their names.
        assertEquals("普通用户" + RUN, ((List<Map<String, Object>>) role.get("users")).get(0).get("name"));

        // a member of a managing administrator role manages every app: it may list the app's biz buttons
        asUser();
        // The form metadata holds 2 buttons, which the plain user may list only through the
        // managing role.
        assertEquals(2, rows(new BizButtonQueryImpl().execute(query("biz_button", "formid", FORM, "appid", APP))).size());
        assertThrows(RestApiException.class, () -> adminRole(name), "only platform administrators list administrators");
        // Called directly here, not only by the hook, so the delete below runs as administrator.
        administrator();

        Map<String, Object> delete = map("data", List.of(map("id", id)));
        // The same service deletes when given a delete param.
        assertTrue(new SysAdminServiceImpl().handle(param(new RestApiDeleteParam(), "bos_nocode_admin", "", delete)).isStatus());
        assertNull(adminRole(name));
        asUser();
        // After the role is removed, the plain user is refused the biz button list.
        assertThrows(RestApiException.class, () -> new BizButtonQueryImpl().execute(query("biz_button", "formid", FORM, "appid", APP)));
    }

    @Test
    void adminRoleNamesRefuseTheSeparator() {
        // A name containing $ is rejected with a RestApiException.
        Map<String, Object> body = map("data", List.of(map("name", "a$b", "manage", true)));
        assertThrows(RestApiException.class, () -> new SysAdminServiceImpl().handle(param(new RestApiSaveParam(), "bos_nocode_admin", "", body)));
    }

    @Test
    void rulesAreSavedAndListed() {
        String name = "规则" + RUN;
        // The preCondition fields amount and billname become depfldkeys in that order; the
        // trueAction entry, under the key filedName, gives affectfldkeys buyer.
        Map<String, Object> rule = map("formId", FORM, "ruleType", "0", "name", name,
                "preCondition", List.of(map("fieldName", "amount", "compareType", ">", "fieldValue", map("value", "10")),
                        map("fieldName", "billname", "compareType", " is not null")),
                "trueAction", List.of(map("filedName", "buyer")));
        assertTrue(new SysRuleServiceImpl().handle(param(new RestApiSaveParam(), "bos_nocode_rule", "", map("data", List.of(rule)))).isStatus());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bos_nocode_rule", new QFilter("name", "=", name).toArray());
        assertEquals("amount,billname", saved.getString("depfldkeys"));
        assertEquals("buyer", saved.getString("affectfldkeys"));

        // Only the list status is checked, not its rows.
        RestApiServiceData<RestApiQueryResult> list = new SysRuleServiceImpl().handle(param(new RestApiQueryParam(), "bos_nocode_rule", "", new HashMap<>(), "appid", APP));
        assertTrue(list.isStatus());
    }

    /**
     * Saves a role in APP, assigned to the plain user, with the given items and data rule on one
     * form; saveRolePerm reports problems through getErrors, which must stay empty.
     */
    private static void role(String form, DataRule rule, String... items) {
        RolePerm role = new RolePerm();
        role.setAppId(APP);
        role.setName("填报员$" + RUN + form);
        role.getAssignUserIds().add(userId);
        EntityPerm perm = new EntityPerm(form);
        perm.setDataRule(rule);
        for (String item : items) {
            perm.getPermItemMap().put(item, new PermItem(item));
        }
        role.getEntityNumberPermMap().put(form, perm);
        NoCodePermissionServiceHelper.saveRolePerm(role);
        assertTrue(role.getErrors().isEmpty());
    }

    @Test
    void permissionsOfAnAdministratorAndOfAPlainUser() {
        // The default user is the administrator, who gets view and delete without any role.
        Map<String, Object> admin = perms("appid", APP, "formid", FORM);
        assertEquals(true, admin.get("view"));
        assertEquals(true, admin.get("delete"));
        assertEquals(true, rows(new PermissionQueryImpl().execute(query("perm/manage", "appid", APP))).get(0).get("manage"));

        asUser();
        String other = FORM + "x";
        // Without a role on the form other, the plain user cannot view it.
        assertEquals(false, perms("appid", APP, "formid", other).get("view"));
        String noRoles = "7" + RUN;
        // For an app in which the user has no roles, both manage and use are false.
        assertEquals(Map.of("manage", false, "use", false), rows(new PermissionQueryImpl().execute(query("perm/manage", "appid", noRoles))).get(0));

        // nc_view and nc_input grant view and add, but not edit.
        role(other, new DataRule(), "nc_view", "nc_input");
        Map<String, Object> user = perms("appid", APP, "formid", other);
        assertEquals(true, user.get("view"));
        assertEquals(true, user.get("add"));
        assertEquals(false, user.get("edit"));
        // A role in APP makes use true while manage stays false.
        assertEquals(Map.of("manage", false, "use", true), rows(new PermissionQueryImpl().execute(query("perm/manage", "appid", APP))).get(0));
    }

    @Test
    void dataRulesDecideTheRowsAUserMayReach() {
        String form = FORM + "r";
        DataRule rule = new DataRule();
        rule.setType(DataRuleTypeEnum.CUSTOM);
        rule.setNoCodeRule("[{\"fieldName\":\"id\",\"compareType\":\"1501\",\"value\":[{\"fieldValue\":\"5\"}]}]");
        role(form, rule, "nc_view", "nc_edit");
        asUser();
        // The rule compares id with the value 5, so the row with pkid 5 keeps the edit right that
        // the role grants.
        assertEquals(true, perms("appid", APP, "formid", form, "pkid", "5").get("edit"));
        // Row 6 fails the rule, so view and edit are both false even though the role grants them.
        Map<String, Object> other = perms("appid", APP, "formid", form, "pkid", "6");
        assertEquals(false, other.get("view"));
        assertEquals(false, other.get("edit"));
    }

    private static String share(String validMillis) {
        // validTime is sent as a Base64-encoded string of milliseconds.
        String valid = Base64.getEncoder().encodeToString(validMillis.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> body = map("url", "/form/" + FORM, "validTime", valid, "appId", APP, "formId", FORM,
                "type", "add", "inputMode", "input_edit", "title", "填报" + validMillis);
        RestApiServiceData<RestApiQuerySingleResult> saved = new ShareServiceSaveImpl().execute(save("share/save", body));
        assertTrue(saved.isStatus());
        // The saved share's url contains /share/ followed by the share id.
        return (String) saved.getResponse().getData().getRow().get("url");
    }

    private static Map<String, Object> listed(String url) {
        RestApiQueryParam list = query("share/list/" + APP);
        list.setPage_no(0);
        // Finds the share by url; orElseThrow fails the test when it is missing.
        return rows(new ShareServiceQueryImpl().execute(list)).stream().filter(r -> url.equals(r.get("url"))).findFirst().orElseThrow();
    }

    @Test
    void shareLinksAreCreatedListedAndExpire() throws InterruptedException {
        // One share is valid for an hour and one for 1 ms; the 20 ms sleep ensures that the second
        // has expired.
        String url = share("3600000");
        String expiring = share("1");
        Thread.sleep(20);

        Map<String, Object> row = listed(url);
        assertEquals(true, row.get("valid"));
        // creator is the administrator, since asUser() has not run yet.
        assertEquals("administrator", row.get("creator"));
        assertNotNull(row.get("shareTime"));
        assertEquals(false, listed(expiring).get("valid"));

        // a valid add share lets a plain user fill in (and, in input_edit mode, edit) the form; an expired one does not
        asUser();
        // The share id is everything after /share/, which is 7 characters long.
        String shareId = url.substring(url.indexOf("/share/") + 7);
        Map<String, Object> shared = perms("appid", APP, "formid", FORM, "shareId", shareId);
        assertEquals(true, shared.get("add"));
        // input_edit mode grants edit as well as add.
        assertEquals(true, shared.get("edit"));
        assertEquals(true, shared.get("add_fixed"));
        String expiredId = expiring.substring(expiring.indexOf("/share/") + 7);
        assertEquals(false, perms("appid", APP, "formid", FORM, "shareId", expiredId).get("add"));
        // only its creator revokes a share
        RestApiException notMine = assertThrows(RestApiException.class,
                () -> new ShareServiceSaveImpl().execute(save("share/revoke/" + row.get("id"), new HashMap<>())));
        // The plain user cannot revoke the administrator's share: it is reported as invalid record
        // and stays valid.
        assertEquals("invalid record", notMine.getMessage());
        assertEquals(true, listed(url).get("valid"));
        administrator();

        // Revoked by its creator, the share is then listed as invalid.
        assertTrue(new ShareServiceSaveImpl().execute(save("share/revoke/" + row.get("id"), new HashMap<>())).isStatus());
        assertEquals(false, listed(url).get("valid"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void templateInfoIsSavedAndViewed() {
        // a template is an app of its own: the apps that templates use get every permission
        String app = "8" + RUN;
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bos_nocode_templateconfig");
        // view starts at 0, and each template/view call adds one, giving 1 and then 2 below.
        template.set("appid", app);
        template.set("view", 0);
        SaveServiceHelper.save(new DynamicObject[]{app(app), template});
        String id = template.getString("id");

        // Scores 4 and 2 average to the 3.0 checked below.
        RestApiSaveParam comment = save("template/comment", map("data", List.of(
                map("templateid", id, "comment", "好用", "score", "4"), map("templateid", id, "comment", "一般", "score", "2"))));
        assertTrue(new TemplateInfoServiceSaveImpl().execute(comment).isStatus());

        RestApiServiceData<RestApiQuerySingleResult> view = new TemplateInfoServiceQueryImpl().execute(query("template/view/" + id));
        Map<String, Object> row = view.getResponse().getData().getRow();
        assertEquals(1, row.get("view"));
        assertEquals(3.0, row.get("avg"));
        // The icon comes from the image in the menu parameter set in app().
        assertEquals("buy.png", ((List<Map<String, Object>>) row.get("forms")).get(0).get("icon"));
        row = ((RestApiServiceData<RestApiQuerySingleResult>) new TemplateInfoServiceQueryImpl().execute(query("template/view/" + id)))
                .getResponse().getData().getRow();
        assertEquals(2, row.get("view"));

        List<Map<String, Object>> comments = rows(new TemplateInfoServiceQueryImpl().execute(query("template/comment/" + id)));
        assertEquals(2, comments.size());
        // Each comment's uid expands to its author, here the administrator.
        assertEquals("administrator", ((Map<String, Object>) comments.get(0).get("uid")).get("name"));

        // A comment with score 9 and no comment text must be refused.
        RestApiSaveParam bad = save("template/comment", map("data", List.of(map("templateid", id, "score", "9"))));
        assertThrows(RestApiException.class, () -> new TemplateInfoServiceSaveImpl().execute(bad));
    }

    @Test
    @SuppressWarnings("unchecked")
    void referencedBillFieldsAndForms() {
        // Only top-level fields of nctest_refbill are listed, in the order billname, amount,
        // buyer, with amount named 金额.
        Map<String, Object> ret = rows(new RefBillQueryImpl().execute(query("refbill/display_prop", "formId", "nctest_refbill"))).get(0);
        List<ShowColumnInfo> props = (List<ShowColumnInfo>) ret.get("displayProps");
        // entry fields are no display properties
        assertEquals(List.of("billname", "amount", "buyer"), props.stream().map(ShowColumnInfo::getId).collect(Collectors.toList()));
        assertEquals("金额", props.get(1).getName());

        // The tree for APP has FORM, from the app's menu, as its first child.
        Object tree = rows(new RefBillQueryImpl().execute(query("refbill/tree", "appId", APP))).get(0).get("treeData");
        assertEquals(FORM, ((kd.bos.nocode.utils.NoCodeTreeNode) tree).getChildren().get(0).getId());
    }

    @Test
    void listConfigIsSavedForTheUserAndDeleted() {
        // Selects config rows of FORM that belong to the administrator's user id.
        QFilter[] mine = new QFilter("formid", "=", FORM).and(new QFilter("userid", "=", RequestContext.ADMIN_USER_ID)).toArray();
        Map<String, Object> body = map("data", List.of(map("appid", APP, "formid", FORM, "config", "{\"pageSize\":50}")));
        assertTrue(new ListConfigSaveImpl().execute(save("list_config/save", body, "env", "runtime")).isStatus());
        // Saving the same body twice must leave one row: the second save updates instead of
        // adding.
        assertTrue(new ListConfigSaveImpl().execute(save("list_config/save", body, "env", "runtime")).isStatus());
        assertEquals(1, BusinessDataServiceHelper.load("bos_nocode_list_config", "id", mine).length);
        assertEquals("{\"pageSize\":50}", BusinessDataServiceHelper.loadSingle("bos_nocode_list_config", mine).getString("config"));

        asUser();
        // The plain user's save is refused.
        assertThrows(RestApiException.class, () -> new ListConfigSaveImpl().execute(save("list_config/save", body, "env", "runtime")));
        administrator();

        // The delete route with the same body removes the row.
        assertTrue(new ListConfigSaveImpl().execute(save("list_config/delete", body, "env", "runtime")).isStatus());
        assertEquals(0, BusinessDataServiceHelper.load("bos_nocode_list_config", "id", mine).length);
    }

    @Test
    void bizButtonsOfAFormInOrder() {
        List<Map<String, Object>> buttons = rows(new BizButtonQueryImpl().execute(query("biz_button", "formid", FORM, "appid", APP)));
        // Buttons come in index order, close (1) before approve (2), and the FormAp item is left
        // out.
        assertEquals(List.of("close", "approve"), buttons.stream().map(b -> b.get("key")).collect(Collectors.toList()));
        assertEquals("audit", buttons.get(1).get("operationType"));
    }
}
