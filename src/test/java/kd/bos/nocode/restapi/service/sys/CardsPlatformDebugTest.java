/*
 * Tests the no-code REST services for cards, card views, platform settings, the debug service and
 * the workflow record API. Some tests call the service classes directly with parameters shaped as
 * the servlet builds them; others go over HTTP to a host started on a free port. start must run
 * first: it runs the database stub script, saves the one app whose APP and APP_NUMBER every test
 * uses, and sets host for the HTTP helpers. Tests switch the current user in RequestContext, and
 * administrator resets it to the administrator after each test.
 */
package kd.bos.nocode.restapi.service.sys;

import static kd.bos.nocode.TestForms.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.NoCodeHost;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaService;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.utils.DevUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

/**
 * Cards and card containers (start-page views), platform settings through the classes the router calls; the debug service and
 * the workflow record API by name (POST /nocode/msvc/{service}/{method}).
 */
@SuppressWarnings("unchecked")
class CardsPlatformDebugTest {

    /**
     * Eight-character random suffix added to the numbers of users, apps, forms and the designer
     * field id, so repeated runs against the same database do not clash on numbers.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    /**
     * App id: "6" followed by the current milliseconds modulo 1,000,000,000, so at most ten
     * characters; for example millis ending in 123456789 gives "6123456789".
     */
    private static final String APP = "6" + System.currentTimeMillis() % 1_000_000_000L;
    /**
     * App number used in every /v2 URL, in the export's file names and in the export work folder
     * name.
     */
    private static final String APP_NUMBER = "cd" + RUN;
    /**
     * One client shared by byName, deleteCard and download; it needs host, which is only set in
     * start.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static Server server;
    private static String host;

    @BeforeAll
    static void start() throws Exception {
        // The stub script must exit with 0 before any helper saves data; inheritIO passes its
        // output to the test's console.
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        // The app is saved with the no-code cloud's id as bizcloud, so the services under test
        // treat it as a no-code app.
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", APP);
        app.set("number", APP_NUMBER);
        app.set("name", "卡片应用");
        app.set("bizcloud", RestApiServiceLocalCache.getNoCodeCloudId());
        app.set("createdate", new java.util.Date());
        SaveServiceHelper.save(new DynamicObject[]{app});
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again before NoCodeHost
        // binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = NoCodeHost.start(port);
        host = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the host; the next statement then removes the export work folder under the user's
        // home.
        server.stop();
        // the export's work folder (where an export stopped midway)
        kd.bos.devportal.common.util.AppUtils.deleteKd(new java.io.File(System.getProperty("user.home"), "KINGDEEDOWNLOAD/" + APP_NUMBER));
    }

    @AfterEach
    void administrator() {
        // Several tests switch to ordinary users; without this reset, the next test would run as
        // that user and fail the administrator-only checks.
        RequestContext.get().setCurrUserId(RequestContext.ADMIN_USER_ID);
    }

    private static long user(String number) {
        // The user's number gets the RUN suffix to keep it unique; the saved primary key is cast
        // to long and returned as the user id.
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("bos_user");
        u.set("number", number + RUN);
        u.set("name", "用户" + number);
        SaveServiceHelper.save(new DynamicObject[]{u});
        return (long) u.getPkValue();
    }


    /** A param as the servlet builds it for /v2/{app}/{form}[/{router}]?{query} with {"data": data} (or data itself) as body. */
    private static <P extends RestApiParam<Map<String, Object>>> P param(P param, String form, String router, Object data,
                                                                        String filter, String... query) {
        // The query varargs are read in key/value pairs, e.g. ("schemaId", "5", "withdata",
        // "false") gives {schemaId=5, withdata=false}; an odd count throws at query[i + 1].
        Map<String, String> q = new HashMap<>();
        for (int i = 0; i < query.length; i += 2) {
            q.put(query[i], query[i + 1]);
        }
        // For example form bos_nocode_card with router collect gives
        // /v2/cd<RUN>/bos_nocode_card/collect; an empty router adds no trailing slash.
        String url = "/v2/" + APP_NUMBER + "/" + form + (router.isEmpty() ? "" : "/" + router);
        param.setAppNumber(APP_NUMBER);
        param.setFormId(form);
        param.getRequest().setFormId(form);
        param.getRequest().setUrl(url);
        param.getRequest().setFullRequestUrl(url);
        param.getRequest().setHttpQueryString(q);
        param.getRequest().setFilter(filter);
        // A Map body is passed on as it is; a List or any other value is wrapped as {"data":
        // value}.
        param.getRequest().setData(data instanceof Map ? (Map<String, Object>) data : map("data", data));
        // Save parameters also need the row list: a List is copied into a mutable ArrayList, and a
        // single Map becomes a one-element list; any other type fails with ClassCastException.
        if (param instanceof RestApiSaveParam) {
            ((RestApiSaveParam) param).setDataList(new ArrayList<>(data instanceof List ? (List<Map<String, Object>>) data
                    : List.of((Map<String, Object>) data)));
        }
        return param;
    }

    private static List<Map<String, Object>> rows(RestApiServiceData<RestApiQueryResult> data) {
        // A false status fails the test with the service's message, so callers receive only the
        // rows of a successful query.
        assertTrue(data.isStatus(), data.getMessage());
        return data.getResponse().getData().getRows();
    }

    private static RestApiServiceData<RestApiSaveResult> saveCards(String router, Object data) {
        // The router selects the action: an empty router saves the rows, and "collect" toggles the
        // collected mark of the given cards.
        return new CardServiceImpl().handle(param(new RestApiSaveParam(), "bos_nocode_card", router, data, null));
    }

    private static String newCard(String title, String type, long schemaId) {
        // The schema id goes in as a string inside schemaIds, which places the new card in that
        // view; the id of the first saved row is returned.
        RestApiServiceData<RestApiSaveResult> saved = saveCards("", List.of(map("title", title, "type", type,
                "config", map("formList", List.of()), "schemaIds", List.of(String.valueOf(schemaId)))));
        assertTrue(saved.isStatus(), saved.getMessage());
        return saved.getResponse().getData().getResult().get(0).getId();
    }

    /** The active view's layout and cards: {layout, cardInfo}. */
    private static Map<String, Object> view(long schemaId) {
        // withdata=false asks for the view without the cards' data; the first row holds the active
        // view's layout and cardInfo.
        return rows(new CardContainerServiceImpl().handle(param(new RestApiQueryParam(), "bos_nocode_cardcontainer", "", map(), null,
                "schemaId", String.valueOf(schemaId), "withdata", "false"))).get(0);
    }

    private static Map<Object, Map<String, Object>> layout(long schemaId) {
        // Entries are keyed by String.valueOf(i), so a card id string can look up its own entry;
        // two entries with the same i would make toMap throw.
        return ((List<Map<String, Object>>) view(schemaId).get("layout")).stream()
                .collect(Collectors.toMap(e -> String.valueOf(e.get("i")), e -> e));
    }

    @Test
    void cardsAreCreatedInTheViewListedReorderedAndRemoved() {
        // Each user has their own card schemas, so the test switches to a fresh user and takes
        // that user's first schema.
        long me = user("card");
        RequestContext.get().setCurrUserId(me);
        long schemaId = (long) CardSchemaService.create().getCardSchemas(me).get(0).get("id");
        String entry = newCard("表单入口", "FORM_ENTRY", schemaId);
        String apps = newCard("快捷入口", "APP_ENTRY", schemaId);

        // a new card goes below the view's cards, with its type's size limits
        Map<Object, Map<String, Object>> layout = layout(schemaId);
        // The first card starts at y 0 and the second at y 7, below it; the APP_ENTRY card carries
        // its type's minimum width of 2.
        assertEquals(0, layout.get(entry).get("y"));
        assertEquals(7, layout.get(apps).get("y"));
        assertEquals(2, layout.get(apps).get("minW"));
        List<Map<String, Object>> cards = (List<Map<String, Object>>) view(schemaId).get("cardInfo");
        assertEquals(List.of("表单入口", "快捷入口"), cards.stream().map(c -> c.get("title")).collect(Collectors.toList()));

        // listed: the cards the filter picks (here the user's own)
        List<Map<String, Object>> mine = rows(new CardServiceImpl().handle(param(new RestApiQueryParam(), "bos_nocode_card", "", map(),
                "creater EQ " + me, "withdata", "false")));
        assertTrue(mine.stream().map(c -> c.get("title")).collect(Collectors.toList()).containsAll(List.of("表单入口", "快捷入口")));

        // reordered: the second card to the top
        RestApiServiceData<RestApiSaveResult> moved = new CardContainerServiceImpl().handle(param(new RestApiSaveParam(),
                "bos_nocode_cardcontainer", "", map("layout", List.of(map("i", apps, "x", 0, "y", 0, "w", 6, "h", 3),
                        map("i", entry, "x", 0, "y", 3, "w", 4, "h", 7))), null));
        assertTrue(moved.isStatus(), moved.getMessage());
        layout = layout(schemaId);
        assertEquals(0, layout.get(apps).get("y"));
        assertEquals(6, layout.get(apps).get("w"));
        assertEquals(3, layout.get(entry).get("y"));

        // removed from the view; the card itself stays
        RestApiServiceData<?> removed = new CardContainerServiceImpl().handle(param(new RestApiDeleteParam(), "bos_nocode_cardcontainer",
                "", map(), "cardId EQ " + entry));
        assertTrue(removed.isStatus(), removed.getMessage());
        assertEquals(List.of(apps), new ArrayList<>(layout(schemaId).keySet()));
        assertTrue(QueryServiceHelper.exists("bos_nocode_card", Long.parseLong(entry)));
    }

    /** A form of the app made through the form service, with a text field 标题 (ftitle) added in the designer: its id. */
    private static String newForm(String name) {
        // The form service creates the form and returns its id; the designer metadata is then
        // loaded for that id.
        RestApiServiceData<RestApiSaveResult> saved = new SysFormMetaServiceImpl().handle(param(new RestApiSaveParam(), "bos_formmeta", "",
                List.of(map("name", name, "menuInfo", map("image", "order.png"))), null));
        assertTrue(saved.isStatus(), saved.getMessage());
        String formId = saved.getResponse().getData().getResult().get(0).getId();
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId, "zh_CN");
        ((List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items")).add(map("_Type_", "NoCodeTextField",
                "Id", "t" + RUN, "Key", "title", "FieldName", "ftitle", "ParentId", formId, "Name", map("zh_CN", "标题")));
        assertEquals(true, new NoCodeDesignerData().save(content).get("success"));
        return formId;
    }

    /** POST /nocode/msvc/{service}/{method} with the arguments as a JSON array, as user (null: the administrator): the answer. */
    private static Object byName(String service, String method, Long user, Object... args) throws Exception {
        // The arguments are sent as one JSON array, e.g. (formId) becomes ["<formId>"]; without
        // the X-NoCode-User header the call runs as the administrator.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host + "/nocode/msvc/" + service + "/" + method))
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(args)));
        if (user != null) {
            request.header("X-NoCode-User", String.valueOf(user));
        }
        HttpResponse<String> resp = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Status 200 is expected even for a refusal, as with the unauthorized answer in
        // onlyAdministratorsMayUseTheDebugService; the refusal is in the body.
        assertEquals(200, resp.statusCode(), resp.body());
        // fastjson turns a JSON string body into a String and an object body into a JSONObject; an
        // empty body gives null.
        return resp.body().isEmpty() ? null : JSON.parse(resp.body());
    }

    /** DELETE /nocode/v2/{app}/bos_nocode_card?filter=id EQ {card}[&pageId=…] on the server, as user: the answer. */
    private static JSONObject deleteCard(String card, long user, String pageId) throws Exception {
        // The filter is URL-encoded because it contains spaces; pageId is appended as it is, and
        // left out when null.
        String query = "?filter=" + java.net.URLEncoder.encode("id EQ " + card, "UTF-8") + (pageId == null ? "" : "&pageId=" + pageId);
        return JSON.parseObject(HTTP.send(HttpRequest.newBuilder(URI.create(host + "/nocode/v2/" + APP_NUMBER + "/bos_nocode_card" + query))
                .header("X-NoCode-User", String.valueOf(user)).DELETE().build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    private static String deleteErrors(JSONObject answer) {
        // Returns the first result row's errors as text, a JSON array such as ["pageId不能为空"].
        return answer.getJSONObject("response").getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("errors");
    }

    /** The file a service's answer links to on this server. */
    private static HttpResponse<byte[]> download(String url) throws Exception {
        // Everything after the first "path=" in the service's link is sent again to this host's
        // /nocode/files endpoint.
        return HTTP.send(HttpRequest.newBuilder(URI.create(host + "/nocode/files?path=" + url.substring(url.indexOf("path=") + 5))).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    private static List<String> entries(HttpResponse<byte[]> zip) throws Exception {
        List<String> entries = new ArrayList<>();
        // The entries are read in the zip's order, with their full paths; only the names are kept,
        // not the content.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName());
            }
        }
        return entries;
    }

    @Test
    void debugServiceShowsMetadataAndColumnsAndExportsAnAppThatImportsBack() throws Exception {
        String formId = newForm("调试单");
        // The debug service answers with the metadata as JSON text, which should contain the field
        // added in newForm.
        String entity = (String) byName("NoCodeDebugService", "getEntityMetadata", null, formId);
        assertTrue(entity.contains("\"fieldName\":\"ftitle\""), entity);
        String form = (String) byName("NoCodeDebugService", "getFormMetadata", null, formId);
        assertTrue(form.contains("\"entityId\":\"" + formId + "\""), form);

        // the table's columns, the field's caption in place of the column's comment
        JSONObject table = JSON.parseObject((String) byName("NoCodeDebugService", "getTableInfo", null, formId));
        // The second column of the table info is named field; in each Data row, index 1 is the
        // column name, 2 its type and 6 its comment.
        assertEquals("field", table.getJSONArray("Columns").getJSONObject(1).getString("name"));
        JSONArray title = table.getJSONArray("Data").stream().map(JSONArray.class::cast)
                .filter(r -> "ftitle".equals(r.getString(1))).findFirst().orElse(null);
        assertNotNull(title, table.toJSONString());
        assertEquals("varchar", title.getString(2));
        // The comment position holds the field's caption 标题 from newForm.
        assertEquals("标题", title.getString(6));

        // export: a zip of the app's and its forms' metadata on the file service
        HttpResponse<byte[]> zip = download((String) byName("NoCodeDebugService", "exportMetaByApp", null, APP_NUMBER));
        // Directory parts are removed, so only the file names of the app (.app) and form (.dym)
        // are compared.
        List<String> entries = entries(zip).stream().map(e -> e.substring(e.lastIndexOf('/') + 1)).collect(Collectors.toList());
        assertTrue(entries.containsAll(List.of(APP_NUMBER + ".app", MetadataDao.getNumberById(formId) + ".dym")), entries.toString());

        // the JSON export: the app's and the form's JSON under datamodel/, its work folder gone afterwards
        List<String> json = entries(download((String) byName("NoCodeDebugService", "exportJsonMetaByApp", null, APP_NUMBER)));
        // Exactly two entries: one JSON file for the app and one for its single form, both under
        // datamodel/.
        assertEquals(2, json.size(), json.toString());
        assertTrue(json.stream().allMatch(e -> e.startsWith("datamodel/")), json.toString());
        assertTrue(json.stream().anyMatch(e -> e.endsWith("/" + APP_NUMBER + ".json")), json.toString());
        assertTrue(json.stream().anyMatch(e -> e.endsWith("/" + MetadataDao.getNumberById(formId) + ".json")), json.toString());
        // The work folder must be gone after a finished export; stop removes it as well, in case
        // an export stopped midway.
        assertFalse(new java.io.File(System.getProperty("user.home"), "KINGDEEDOWNLOAD/" + APP_NUMBER).exists());
        // a text with brackets keeps its value in the exported JSON
        assertEquals("说明{a}[b]", JSON.parseObject(DevUtil.formatJson("{\"desc\":\"说明{a}[b]\"}")).getString("desc"));

        // imported back after the form is gone: the form is there again, with an administrator role of the app
        MetadataDao.delFormMetadata(formId);
        assertNull(MetadataDao.readMeta(formId, MetaCategory.Form));
        // The zip from the first export is sent back Base64-encoded; a successful import answers
        // "ok:" followed by the file name.
        Object ok = byName("NoCodeDebugService", "importMetaByApp", null, map("fileName", APP_NUMBER + ".zip",
                "fileData", Base64.getEncoder().encodeToString(zip.body())));
        assertEquals("ok:" + APP_NUMBER + ".zip", ok);
        assertNotNull(MetadataDao.readMeta(formId, MetaCategory.Form));
        assertTrue(((String) byName("NoCodeDebugService", "getEntityMetadata", null, formId)).contains("ftitle"));
        // imported again: still the one administrator role
        assertEquals(ok, byName("NoCodeDebugService", "importMetaByApp", null, map("fileName", APP_NUMBER + ".zip",
                "fileData", Base64.getEncoder().encodeToString(zip.body()))));
        // After two imports the app has one role, so importing again adds no second administrator
        // role.
        assertEquals(1, NoCodePermissionServiceHelper.getRoleByAppId(APP).size());
    }

    @Test
    void onlyAdministratorsMayUseTheDebugService() throws Exception {
        // The caller is a new user without administrator rights; the answer is a JSON string whose
        // one key is "error:".
        Object answer = byName("NoCodeDebugService", "getEntityMetadata", user("dbg"), "bos_user");
        assertEquals(Map.of("error:", "未经授权的访问。 "), JSON.parseObject((String) answer));
    }

    @Test
    void platformSettingsCountTheNoCodeAppsAndFormsForAdministratorsOnly() {
        SysPlatformServiceImpl platform = new SysPlatformServiceImpl();
        // The counts are read before the new app and form are saved, so only the difference is
        // asserted, whatever data is already there.
        Map<String, Object> before = rows(platform.handle(param(new RestApiQueryParam(), "plat", "", map(), null))).get(0);
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", "P" + RUN);
        app.set("number", "p" + RUN);
        app.set("bizcloud", RestApiServiceLocalCache.getNoCodeCloudId());
        app.set("createdate", new java.util.Date());
        // The form belongs to the new app through bizappid; both records are saved before the
        // counts are read again.
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        form.set("id", "F" + RUN);
        form.set("number", "f" + RUN);
        form.set("bizappid", "P" + RUN);
        SaveServiceHelper.save(new DynamicObject[]{app});
        SaveServiceHelper.save(new DynamicObject[]{form});
        Map<String, Object> after = rows(platform.handle(param(new RestApiQueryParam(), "plat", "", map(), null))).get(0);
        // Each count must rise by exactly one; the casts assume the service returns the counts as
        // Integer values.
        assertEquals((int) before.get("appNums") + 1, after.get("appNums"));
        assertEquals((int) before.get("formNums") + 1, after.get("formNums"));

        // A save parameter is refused with an exception and is not answered with a failed status.
        assertEquals("请求不支持", assertThrows(RestApiException.class,
                () -> platform.handle(param(new RestApiSaveParam(), "plat", "", map(), null))).getMessage());
        // A new ordinary user may not read the platform settings; administrator resets the user
        // after the test.
        RequestContext.get().setCurrUserId(user("plat"));
        assertEquals("无平台管理权限", assertThrows(RestApiException.class,
                () -> platform.handle(param(new RestApiQueryParam(), "plat", "", map(), null))).getMessage());
    }

    @Test
    void workflowRecordApiCompletesTheApproversTaskAndGivesTheRecordsByName() throws Exception {
        long approver = user("wf");
        // The new workflow model's id is read through a JSON round trip, because the answer's data
        // is only typed as a wildcard.
        RestApiServiceData<?> saved = new SysWfModelServiceImpl().handle(param(new RestApiSaveParam(), "wf_model", "",
                List.of(map("name", "记录审批" + RUN)), null));
        long modelId = JSON.parseObject(JSON.toJSONString(saved.getResponse().getData())).getJSONArray("result").getJSONObject(0).getLongValue("id");
        ProcessModel model = NoCodeWorkflowServiceHelper.getProcess(modelId);
        JSONObject data = JSON.parseObject(model.getData());
        // The model's nodes are replaced with start on nctest_leave, then an audit step assigned
        // to the new approver, then end; fastjson accepts the single-quoted JSON.
        data.put("nodes", JSON.parseArray("[{'type':'NoCodeWfNodeStart','id':'start','name':'开始','formId':'nctest_leave'},"
                + "{'type':'NoCodeWfNodeAudit','id':'audit','name':'审批','parentId':'start','approver':{'person':['" + approver + "']}},"
                + "{'type':'NoCodeWfNodeEnd','id':'end','name':'结束','parentId':'audit'}]"));
        model.setData(data.toJSONString());
        NoCodeWorkflowServiceHelper.saveProcess(model);
        // Only after publishing will submitting the bill start the process and create a task for
        // the approver.
        NoCodeWorkflowServiceHelper.publishProcess(modelId, Map.of());
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("nctest_leave");
        bill.set("reason", "记录" + RUN);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertTrue(NoCodeOperationServiceHelper.executeOperate("submit", "nctest_leave", new DynamicObject[]{bill}).isSuccess());
        // The approver is a new user, so the query finds exactly the task created by this submit.
        long taskId = QueryServiceHelper.queryOne("wf_task", "id", new QFilter("assigneeid", "=", approver).toArray()).getLong("id");

        // The task is completed over HTTP as the approver, with the decision Consent.
        byName("NoCodeWfRecordApiService", "completeTask", approver, taskId, "Consent");
        JSONObject records = (JSONObject) byName("NoCodeWfRecordApiService", "getApprovalRecords", null, "nctest_leave",
                String.valueOf(bill.getPkValue()));
        // The records are grouped under one key; its list runs from end back to start, so index 1
        // is the audit node with the approver as handler.
        assertEquals(1, records.size());
        JSONArray list = records.getJSONArray(records.keySet().iterator().next());
        assertEquals(List.of("NoCodeWfNodeEnd", "NoCodeWfNodeAudit", "NoCodeWfNodeStart"),
                list.stream().map(r -> ((JSONObject) r).getString("nodeType")).collect(Collectors.toList()));
        assertEquals(String.valueOf(approver), list.getJSONObject(1).getJSONArray("approverInfos").getJSONObject(0).getString("handlerId"));
    }

    @Test
    void collectedCardsAreListedFirstAndOnlyTheCreatorMayChangeOrDeleteACard() throws Exception {
        long me = user("collect");
        RequestContext.get().setCurrUserId(me);
        long schemaId = (long) CardSchemaService.create().getCardSchemas(me).get(0).get("id");
        String first = newCard("先建", "FORM_ENTRY", schemaId);
        String second = newCard("后建", "FORM_ENTRY", schemaId);
        // The filter limits the list to this user's FORM_ENTRY cards; before any card is collected
        // it lists them in creation order, oldest first.
        RestApiQueryParam list = param(new RestApiQueryParam(), "bos_nocode_card", "", map(), "creater EQ " + me + " AND type EQ 'FORM_ENTRY'",
                "withdata", "false");
        assertEquals(List.of(first, second), rows(new CardServiceImpl().handle(list)).stream().map(c -> String.valueOf(c.get("id")))
                .collect(Collectors.toList()), "oldest first");

        // collecting the second puts it first; collecting again takes it back
        assertTrue(saveCards("collect", List.of(map("id", second))).isStatus());
        List<Map<String, Object>> rows = rows(new CardServiceImpl().handle(list));
        assertEquals(List.of(second, first), rows.stream().map(c -> String.valueOf(c.get("id"))).collect(Collectors.toList()));
        assertEquals(true, rows.get(0).get("collected"));
        assertTrue(saveCards("collect", List.of(map("id", second))).isStatus());
        assertEquals(first, String.valueOf(rows(new CardServiceImpl().handle(list)).get(0).get("id")));

        // a title is required and short; another user may not change the card
        assertEquals("卡片名称不能为空", assertThrows(RestApiException.class,
                () -> saveCards("", List.of(map("title", " ", "type", "FORM_ENTRY")))).getMessage());
        assertEquals("卡片名称不能超过50个字符", assertThrows(RestApiException.class,
                () -> saveCards("", List.of(map("title", "长".repeat(51), "type", "FORM_ENTRY")))).getMessage());
        // Another user saving a change to the first card gets a failed status, and the refusal is
        // the row's message; no exception is thrown.
        RequestContext.get().setCurrUserId(user("other"));
        RestApiServiceData<RestApiSaveResult> refused = saveCards("", List.of(map("id", first, "title", "改名", "type", "FORM_ENTRY")));
        assertFalse(refused.isStatus());
        assertEquals(Set.of("仅允许创建人修改该卡片"), refused.getResponse().getData().getResult().get(0).getErrors().get(0).getRowMsg());

        // deleting over the server: refused to another user; the creator's delete takes the card out of the view
        assertEquals("[\"仅允许创建人删除该卡片\"]", deleteErrors(deleteCard(first, RequestContext.get().getCurrUserId(), null)));
        assertEquals(1, deleteCard(first, me, null).getJSONObject("response").getJSONObject("data").getIntValue("successCount"));
        // The view is per user, so the test switches back to the creator before checking that only
        // the second card remains in the view.
        RequestContext.get().setCurrUserId(me);
        assertEquals(List.of(second), ((List<Map<String, Object>>) view(schemaId).get("cardInfo")).stream()
                .map(c -> String.valueOf(c.get("id"))).collect(Collectors.toList()));
    }

    @Test
    void aPageCardIsPlacedBelowThePagesCardsAndDeletedWithItsPlace() throws Exception {
        // a custom page of the app (page ids are numbers)
        String page = String.valueOf(System.nanoTime() % 1_000_000_000_000L);
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        form.set("id", page);
        form.set("number", "pg" + RUN);
        form.set("bizappid", APP);
        SaveServiceHelper.save(new DynamicObject[]{form});
        List<String> cards = new ArrayList<>();
        // Two cards on the page, FORM_ENTRY first and WF_STATISTICS second; the second is the one
        // whose place is checked.
        for (String type : new String[]{"FORM_ENTRY", "WF_STATISTICS"}) {
            cards.add(saveCards("", List.of(map("title", "页面卡片", "type", type, "config", map(), "pageId", page)))
                    .getResponse().getData().getResult().get(0).getId());
        }
        // The second card's place starts at y 7, below the first card; it has height 3, and type 1
        // marks a place on a page.
        DynamicObject placed = QueryServiceHelper.queryOne("bos_nocode_cardcontainer", "y,h,type",
                new QFilter("cardid", "=", Long.parseLong(cards.get(1))).toArray());
        assertEquals(7, placed.getInt("y"));
        assertEquals(3, placed.getInt("h"), "a workflow statistics card is low");
        assertEquals(1, placed.getInt("type"));

        // Unlike removal from a start-page view, deleting a page card's place with pageId also
        // deletes the card; deleting the same place again throws the not-found message.
        RestApiServiceData<?> deleted = new CardContainerServiceImpl().handle(param(new RestApiDeleteParam(), "bos_nocode_cardcontainer", "",
                map("pageId", page), "cardId EQ " + cards.get(1)));
        assertTrue(deleted.isStatus(), deleted.getMessage());
        assertFalse(QueryServiceHelper.exists("bos_nocode_card", Long.parseLong(cards.get(1))));
        assertTrue(QueryServiceHelper.exists("bos_nocode_card", Long.parseLong(cards.get(0))));
        assertEquals("您要操作的数据在系统中不存在，可能已经被删除或者无权访问", assertThrows(RestApiException.class,
                () -> new CardContainerServiceImpl().handle(param(new RestApiDeleteParam(), "bos_nocode_cardcontainer", "",
                        map("pageId", page), "cardId EQ " + cards.get(1)))).getMessage());

        // the card itself deleted over the server: only with its page's id
        assertEquals("[\"pageId不能为空\"]", deleteErrors(deleteCard(cards.get(0), RequestContext.ADMIN_USER_ID, null)));
        assertTrue(deleteCard(cards.get(0), RequestContext.ADMIN_USER_ID, page).getBooleanValue("status"));
        // The card is looked for only among rows whose deleted flag is false.
        assertFalse(QueryServiceHelper.exists("bos_nocode_card", new QFilter("id", "=", Long.parseLong(cards.get(0))).and("deleted", "=", false).toArray()));
    }
}
