/*
 * Drives the role service, the form authorisation service and the REST query service end to end,
 * as the sys router calls them. A one-time setup saves two apps and a no-code form that belongs to
 * the first app. Each test builds its requests through the param helper and reads results through
 * rows, which fails the test on any unsuccessful response. Tests that switch the current user
 * restore it afterwards, because RequestContext holds that user for every later call in the run.
 */
package kd.bos.nocode.restapi.service.sys;

import static kd.bos.nocode.TestForms.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.nocode.TestForms;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.query.QueryRestApiServiceImpl;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/** Roles (SysRoleServiceImpl) and form authorisation between two apps (FormAuthServiceImpl), as the sys router calls them. */
class RolesFormAuthTest {

    /**
     * The millisecond clock modulo one billion gives at most nine digits, so names and ids differ
     * between runs. Prefixing a digit keeps the ids numeric: RUN 123456789 gives OWNER 7123456789
     * and APPLICANT 8123456789, both still parseable as a long.
     */
    private static final String RUN = String.valueOf(System.currentTimeMillis() % 1_000_000_000L);
    private static final String OWNER = "7" + RUN;
    private static final String APPLICANT = "8" + RUN;
    private static final String FORM = "fauth" + RUN;

    @BeforeAll
    static void data() throws Exception {
        // The script must finish with exit code 0 before any metadata or rows are saved; inheritIO
        // sends its output to the test log.
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        List<DynamicObject> rows = new ArrayList<>();
        // Both apps are built first and then saved together in one call, after the form metadata.
        for (String id : new String[]{OWNER, APPLICANT}) {
            DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
            app.set("id", id);
            app.set("number", "app" + id);
            app.set("name", "应用" + id);
            rows.add(app);
        }
        // a no-code form of the owner app, saved through MetadataDao
        FormMetadata form = TestForms.form(FORM, FORM, "订单", OWNER);
        // The entity has a text field goods and a decimal field qty. The hidden-field test later
        // writes a row straight into the table columns fgoods and fqty.
        EntityMetadata entity = TestForms.entity(FORM, FORM, OWNER, TestForms.field(new NoCodeTextField(), "goods"), TestForms.field(new NoCodeDecimalField(), "qty"));
        MetadataDao.save(form, entity);
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }


    /** A param as the servlet builds it for /v2/nocode/{form}/{router}?{query} with a JSON body. */
    @SuppressWarnings("unchecked")
    private static <P extends RestApiParam<Map<String, Object>>> P param(P param, String form, String router,
                                                                        Map<String, Object> body, String... query) {
        // Query arguments come as key, value pairs, so ("roleId", id) gives {roleId=id}. An odd
        // count makes query[i + 1] throw, and a repeated key keeps its last value.
        Map<String, String> q = new HashMap<>();
        for (int i = 0; i < query.length; i += 2) {
            q.put(query[i], query[i + 1]);
        }
        // The same url, without the query string, fills both the url and the full request url.
        // Query parameters reach the service only through the query-string map.
        String url = "/v2/nocode/" + form + "/" + router;
        param.setAppNumber("nocode");
        param.setFormId(form);
        param.getRequest().setUrl(url);
        param.getRequest().setFullRequestUrl(url);
        param.getRequest().setHttpQueryString(q);
        param.getRequest().setData(body);
        // Save params also need the body's data list as their own data list. A body without data
        // gives an empty list. The list is copied into an ArrayList because List.of is immutable.
        if (param instanceof RestApiSaveParam) {
            ((RestApiSaveParam) param).setDataList(new ArrayList<>((List<Map<String, Object>>) body.getOrDefault("data", List.of())));
        }
        return param;
    }

    /**
     * Success is asserted first, with the service message as the failure text, so a failed call
     * reports the service's own reason.
     */
    private static List<Map<String, Object>> rows(RestApiServiceData<RestApiQueryResult> data) {
        assertTrue(data.isStatus(), data.getMessage());
        return data.getResponse().getData().getRows();
    }

    /**
     * Wraps one row as {data: [row]} and sends it to form_auth/{router}, where the router is
     * apply, audit or abstain.
     */
    private static RestApiServiceData<RestApiSaveResult> auth(String router, Map<String, Object> row) {
        return new FormAuthServiceImpl().handle(param(new RestApiSaveParam(), "form_auth", router, map("data", List.of(row))));
    }

    /**
     * The app id is a path segment after the router, as in form_auth/list_audit/{appId}.
     */
    private static List<Map<String, Object>> authList(String router, String appId) {
        return rows(new FormAuthServiceImpl().handle(param(new RestApiQueryParam(), "form_auth", router + "/" + appId, new HashMap<>())));
    }

    @Test
    @SuppressWarnings("unchecked")
    void roleCreatedWithMembersAndPermissionsReadBackAndDeleted() {
        // formPerm maps a form number to its function permissions and its record setting. User and
        // org ids are sent as strings.
        Map<String, Object> role = map("appId", OWNER, "name", "采购员", "desc", "买东西",
                "formPerm", map(FORM, map("funcPermSet", List.of("view", "edit"), "record", "1")),
                "users", List.of(map("id", "1", "name", "管理员")),
                "orgs", List.of(map("id", "100000", "name", "根组织")));
        RestApiServiceData<RestApiSaveResult> saved = new SysRoleServiceImpl().handle(param(new RestApiSaveParam(), "role", "", map("data", List.of(role))));
        assertTrue(saved.isStatus(), saved.getMessage());
        // The id from the first save result is used for every later read and for the delete.
        String id = saved.getResponse().getData().getResult().get(0).getId();

        Map<String, Object> read = rows(new SysRoleServiceImpl().handle(param(new RestApiQueryParam(), "role", "", new HashMap<>(), "roleId", id))).get(0);
        assertEquals("采购员", read.get("name"));
        // Ids sent as strings come back as numbers, so they are compared through Number.longValue.
        assertEquals(1L, ((Number) ((List<Map<String, Object>>) read.get("users")).get(0).get("id")).longValue());
        assertEquals(100000L, ((Number) ((List<Map<String, Object>>) read.get("orgs")).get(0).get("id")).longValue());
        Map<String, Object> perm = (Map<String, Object>) ((Map<String, Object>) read.get("formPerm")).get(FORM);
        assertEquals(List.of("view", "edit"), perm.get("funcPermSet"));
        assertEquals("1", perm.get("record"));
        // the app's role list holds it too
        assertTrue(rows(new SysRoleServiceImpl().handle(param(new RestApiQueryParam(), "role", "", new HashMap<>(), "id", OWNER)))
                .stream().anyMatch(r -> id.equals(r.get("id"))));

        RestApiServiceData<?> deleted = new SysRoleServiceImpl().handle(param(new RestApiDeleteParam(), "role", "", map("data", List.of(map("id", id)))));
        assertTrue(deleted.isStatus(), deleted.getMessage());
        // Once the role is deleted, the permission store has nothing under its id.
        assertNull(NoCodePermissionServiceHelper.getRolePerm(id));
    }

    @Test
    void ownDataRuleShowsAMemberOnlyTheRowsHeMade() {
        // This form is made through the designer for this test only, so its rows are just the two
        // saved here.
        String form = "own" + RUN;
        NoCodeDesignerData designer = new NoCodeDesignerData();
        assertEquals(true, designer.save(designer.createBlankModel(map("modelType", "NoCodeModel", "id", form, "name", "本人",
                "bizappid", OWNER))).get("success"));
        // The member's id is 9 followed by RUN, for example 9123456789. It is set explicitly so
        // the role can list the member by that id.
        long member = Long.parseLong("9" + RUN);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", member);
        user.set("number", "u" + RUN);
        SaveServiceHelper.save(new DynamicObject[]{user});
        Map<String, Object> role = map("appId", OWNER, "name", "本人数据", "formPerm", map(form, map("funcPermSet", List.of("view"), "record", "1")),
                "users", List.of(map("id", String.valueOf(member), "name", "成员")));
        assertTrue(new SysRoleServiceImpl().handle(param(new RestApiSaveParam(), "role", "", map("data", List.of(role)))).isStatus());

        // The current id is kept so the finally block can put it back.
        long admin = RequestContext.get().getCurrUserId();
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject(form);
        // This row is saved while the admin is still current, so the member is not its creator.
        SaveServiceHelper.save(new DynamicObject[]{other});
        List<Map<String, Object>> seen;
        DynamicObject mine;
        try {
            // From here on the member is current. The row he saves is his, and the query and both
            // checks run under his role with record "1".
            RequestContext.get().setCurrUserId(member);
            mine = BusinessDataServiceHelper.newDynamicObject(form);
            SaveServiceHelper.save(new DynamicObject[]{mine});
            seen = rows(new QueryRestApiServiceImpl().execute(param(new RestApiQueryParam(), form, "", new HashMap<>())));
            // a single record: his own one only
            assertTrue(NoCodePermHelper.checkDataPermInNoCode(form, mine.getLong("id")));
            assertFalse(NoCodePermHelper.checkDataPermInNoCode(form, other.getLong("id")));
        } finally {
            RequestContext.get().setCurrUserId(admin);
        }
        // Only the member's own row may come back. Ids are compared as strings because the query
        // row's id and the pk value may differ in type.
        assertEquals(List.of(String.valueOf(mine.getPkValue())), seen.stream().map(r -> String.valueOf(r.get("id"))).collect(Collectors.toList()));
    }

    @Test
    void roleNameWithDollarIsRefused() {
        // A $ in a role name makes the service throw rather than return a failed status.
        Map<String, Object> role = map("appId", OWNER, "name", "a$b");
        assertThrows(RestApiException.class, () -> new SysRoleServiceImpl().handle(param(new RestApiSaveParam(), "role", "", map("data", List.of(role)))));
    }

    @Test
    void formAuthorisationRequestedApprovedRejectedAndListed() {
        Map<String, Object> request = map("appId", OWNER, "applyAppId", APPLICANT, "formId", FORM, "applyReason", "要用");
        assertTrue(auth("apply", request).isStatus());
        // a second request while one waits is refused
        assertThrows(RestApiException.class, () -> auth("apply", request));

        // The owner's audit list holds only this request. statusId "1" is what a fresh, waiting
        // request shows, and applyappname is the applicant app's name saved in setup.
        List<Map<String, Object>> audits = authList("list_audit", OWNER);
        assertEquals(1, audits.size());
        assertEquals("1", audits.get(0).get("statusId"));
        assertEquals("应用" + APPLICANT, audits.get(0).get("applyappname"));
        String id = String.valueOf(audits.get(0).get("id"));

        // Approving moves the request to statusId "3" in the applicant's apply list.
        assertTrue(auth("audit", map("id", id, "agree", true, "auditText", "同意")).isStatus());
        assertEquals("3", authList("list_apply", APPLICANT).get(0).get("statusId"));
        // the granted form is among the applicant's forms
        assertEquals(List.of(FORM), rows(SysCommonServiceImpl.handle(param(new RestApiQueryParam(), "common", "perm/forms", new HashMap<>(),
                "appid", APPLICANT))).stream().map(r -> r.get("formId")).collect(Collectors.toList()));
        // an approved form cannot be requested again; audit only takes a waiting request
        assertThrows(RestApiException.class, () -> auth("apply", request));
        // A second audit of the same, already approved request is refused.
        assertThrows(RestApiException.class, () -> auth("audit", map("id", id, "agree", true)));

        // the applicant gives it up, then asks again and is refused
        assertTrue(auth("abstain", map("id", id)).isStatus());
        // After abstaining, the applicant has no permitted forms again.
        assertTrue(rows(SysCommonServiceImpl.handle(param(new RestApiQueryParam(), "common", "perm/forms", new HashMap<>(),
                "appid", APPLICANT))).isEmpty());
        // The abstained request no longer blocks a new one.
        assertTrue(auth("apply", request).isStatus());
        // The list now also holds the abstained request, so the new one is picked by its waiting
        // statusId "1".
        String second = authList("list_audit", OWNER).stream().filter(r -> "1".equals(r.get("statusId")))
                .map(r -> String.valueOf(r.get("id"))).findFirst().orElseThrow();
        assertTrue(auth("audit", map("id", second, "agree", false, "auditText", "不行")).isStatus());
        List<Map<String, Object>> applied = authList("list_apply", APPLICANT);
        // Both requests stay listed: the rejected one with status "2" and its audit text, and the
        // abstained first one with status "4".
        assertEquals(2, applied.size());
        assertTrue(applied.stream().anyMatch(r -> "2".equals(r.get("statusId")) && "不行".equals(r.get("audittext"))));
        assertTrue(applied.stream().anyMatch(r -> "4".equals(r.get("statusId"))));
    }

    @Test
    @SuppressWarnings("unchecked")
    void applyAndAuditConfigsListTheRequestsFieldsWithoutTheAppsAndForm() {
        // Both config routes are checked the same way, each through the first row of its result.
        for (String router : new String[]{"apply_config", "audit_config"}) {
            Map<String, Object> config = rows(new FormAuthServiceImpl().handle(param(new RestApiQueryParam(), "form_auth", router, new HashMap<>()))).get(0);
            List<Object> items = ((List<Map<String, Object>>) config.get("listItemConfig")).stream().map(i -> i.get("number")).collect(Collectors.toList());
            assertTrue(items.containsAll(List.of("applyreason", "audittext", "status")), items.toString());
            // The app, applicant app and form fields must be absent from the list items.
            assertFalse(items.contains("appid") || items.contains("applyappid") || items.contains("formid"), items.toString());
        }
    }

    @Test
    void aFieldHiddenFromARoleIsHiddenFromItsMember() {
        // No id is set here, so the id assigned on save is read back and used for the role and as
        // the current user.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "viewer" + RUN);
        user.set("name", "查看员");
        SaveServiceHelper.save(new DynamicObject[]{user});
        // fieldPermSet view lists qty as the field hidden from this role's members.
        Map<String, Object> role = map("appId", OWNER, "name", "查看员", "users", List.of(map("id", user.getString("id"), "name", "查看员")),
                "formPerm", map(FORM, map("funcPermSet", List.of("view"), "fieldPermSet", map("view", new ArrayList<>(List.of("qty"))))));
        assertTrue(new SysRoleServiceImpl().handle(param(new RestApiSaveParam(), "role", "", map("data", List.of(role)))).isStatus());
        // The row is written straight into the form's table with a nanoTime id, without going
        // through the save service.
        DB.execute(DBRoute.meta, "insert into tk_" + FORM + " (fid, fgoods, fqty) values (?, ?, ?)", new Object[]{System.nanoTime(), "笔", 3});

        RequestContext.get().setCurrUserId(user.getLong("id"));
        try {
            RestApiQueryParam query = param(new RestApiQueryParam(), FORM, "", new HashMap<>());
            // Both fields are asked for explicitly, and qty must still be missing from the
            // returned row.
            query.setSelect(new LinkedHashSet<>(List.of("goods", "qty")));
            Map<String, Object> row = rows(new QueryRestApiServiceImpl().execute(query)).get(0);
            assertEquals("笔", row.get("goods"));
            assertFalse(row.containsKey("qty"), row.toString());
        } finally {
            // Resets to ADMIN_USER_ID itself, not to a saved id as the own-data test does.
            RequestContext.get().setCurrUserId(RequestContext.ADMIN_USER_ID);
        }
    }
}
