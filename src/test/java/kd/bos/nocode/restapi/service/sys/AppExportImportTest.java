/*
 * Tests exporting a no-code app as a zip over HTTP and importing that zip again through
 * AppImportServiceImpl, and also two card queries. Setup runs the Postgres stub and starts a Jetty
 * host on a free port. call() sends a request under /nocode/v2/, asserts that the answer's status
 * is true and returns response.data. The main test builds an app with two forms and their rows, a
 * custom page with a card and a share link, exports it with data, and deletes the app and the
 * rows. It then checks that importing the file restores name, forms, rows and card placement, and
 * that a second import is refused. RUN and NUM keep names and form ids of one run apart from those
 * of earlier runs.
 */
package kd.bos.nocode.restapi.service.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.TestForms;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.NoCodeHost;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.card.CardDataManager;
import kd.bos.nocode.restapi.service.sys.common.AppImportServiceImpl;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.restapi.constant.CardTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Exporting an app (GET /v2/{app}/{form}/app_export) with its forms and data, importing the file back (AppImportServiceImpl); app cards. */
@SuppressWarnings("unchecked")
class AppExportImportTest {

    /**
     * Eight random characters appended to app names and file paths so that runs sharing one
     * database do not collide.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    /** No-code form ids are numbers (the export reads them as such), and a form's id is its number. */
    private static final long NUM = System.currentTimeMillis() % 1_000_000_000L * 10;
    /**
     * One client is shared by call() and by the raw export requests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static Server server;
    private static String host;

    @BeforeAll
    static void start() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = NoCodeHost.start(port);
        host = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String newApp(String id, String name) {
        // Apps made here are saved directly, with id and number both set to the given id. The
        // no-code cloud id makes them belong to the no-code cloud.
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", id);
        app.set("number", id);
        app.set("name", name);
        app.set("description", "说明" + name);
        app.set("image", "svg3");
        app.set("visible", true);
        app.set("bizcloud", RestApiServiceLocalCache.getNoCodeCloudId());
        app.set("createdate", new java.util.Date());
        SaveServiceHelper.save(new DynamicObject[]{app});
        return id;
    }

    /** A no-code bill form (title, qty) of the app, saved through MetadataDao; its id is its number, as the REST paths use it. */
    private static String newForm(String appId, String key) {
        // The form id doubles as its number.
        String id = key;
        FormMetadata form = TestForms.form(id, key, "表单" + key, appId);
        EntityMetadata entity = TestForms.entity(id, key, appId, TestForms.field(new NoCodeTextField(), "title"),
                TestForms.field(new NoCodeDecimalField(), "qty"));
        MetadataDao.save(form, entity);
        return id;
    }

    private static void row(String form, String title, String qty) {
        // The row is built from the form's cached data type and saved directly, without the REST
        // layer.
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(form));
        row.set("title", title);
        row.set("qty", new BigDecimal(qty));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static Map<String, String> rows(String form) {
        Map<String, String> ret = new HashMap<>();
        // All rows of the form, keyed by title. Where titles repeat, the last row wins. Qty is
        // normalised so that 1.50 gives "1.5" and 2.00 gives "2", making comparisons independent
        // of stored scale.
        for (DynamicObject r : BusinessDataServiceHelper.load(form, "title,qty", null)) {
            ret.put(r.getString("title"), r.getBigDecimal("qty").stripTrailingZeros().toPlainString());
        }
        return ret;
    }

    private static RestApiServiceData<RestApiSaveResult> importApp(Map<String, Object> values) {
        RestApiSaveParam param = new RestApiSaveParam();
        // The one map of values is the whole import request, wrapped in a mutable list.
        param.setDataList(new ArrayList<>(Collections.singletonList(values)));
        return new AppImportServiceImpl().execute(param);
    }

    /** A request to the server: the answer's JSON. */
    private static JSONObject call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host + "/nocode/v2/" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        JSONObject answer = JSON.parseObject(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body());
        // Every call is expected to succeed. A failed status fails the test and shows the whole
        // answer.
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        return answer.getJSONObject("response").getJSONObject("data");
    }

    private static String savedId(JSONObject data) {
        // The id of the first saved item in the answer's result array.
        return data.getJSONArray("result").getJSONObject(0).getString("id");
    }

    @Test
    void exportAnAppWithFormsAndDataAndImportTheFileBack() throws Exception {
        // app and custom page made through the server (their ids are generated), a card on the page, a share link of the app
        String appId = savedId(call("POST", "nocode/bos_devportal_bizapp", "{data:[{name:'导出应用" + RUN + "',description:'说明导出应用" + RUN + "',image:'svg3'}]}"));
        // The order form is made through MetadataDao, so its data table is tk_ plus its id, as the
        // export entry and the later delete use.
        String order = newForm(appId, String.valueOf(NUM + 1));
        // a form made through the server carries the system fields (bill number, creator, create time…)
        String item = savedId(call("POST", appId + "/common/excel/create/save", "{data:[{appId:'" + appId + "',name:'明细',fileUrl:'i.xlsx',"
                + "sheetName:'Sheet1',row:1,col:1,fields:[{id:'t1',number:'title',name:'标题',type:'nocodetextfield'},"
                + "{id:'q1',number:'qty',name:'数量',type:'nocodedecimalfield'}]}]}"));
        row(order, "first", "1.5");
        // A title with a single quote checks that the value comes back unchanged after passing
        // through the exported .sql data file.
        row(order, "it's second", "2");
        call("POST", appId + "/" + item, "{data:[{title:'only',qty:7}]}");
        String page = savedId(call("POST", appId + "/bos_formmeta", "{data:[{name:'首页',type:'custom',menuInfo:{image:'h.png'}}]}"));
        String card = savedId(call("POST", appId + "/bos_nocode_card", "{data:[{title:'入口',type:'FORM_ENTRY',pageId:'" + page + "',config:{formList:[]}}]}"));
        call("POST", appId + "/common/share/save", "{url:'/form/" + order + "',appId:'" + appId + "',formId:'" + order + "',type:'add',title:'填单'}");
        assertEquals("填单", call("GET", appId + "/common/share/list/" + appId, null).getJSONArray("rows").getJSONObject(0).getString("title"));

        // The export is requested under the order form's path with withData=true and read as raw
        // bytes.
        HttpResponse<byte[]> resp = HTTP.send(HttpRequest.newBuilder(URI.create(host + "/nocode/v2/" + appId + "/" + order
                + "/app_export?appId=" + appId + "&withData=true")).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        // An error would come as JSON text, so on failure the body is shown as a string.
        assertEquals("application/octet-stream", resp.headers().firstValue("Content-Type").orElse(""), new String(resp.body(), StandardCharsets.UTF_8));
        JSONObject config = null;
        List<String> entries = new ArrayList<>();
        // Every entry name is collected for the failure messages, and config.json is parsed when
        // met.
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(resp.body()))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                entries.add(e.getName());
                if ("config.json".equals(e.getName())) {
                    config = JSON.parseObject(new String(zis.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        assertNotNull(config, entries.toString());
        assertEquals("导出应用" + RUN, config.getString("appName"));
        assertTrue(config.getJSONArray("formIds").containsAll(Arrays.asList(order, item)), config.toJSONString());
        assertTrue(config.containsKey("datas"), config.toJSONString());
        // The order form's rows are exported into the entry app/datas/tk_<form id>.sql.
        assertTrue(entries.contains("app/datas/tk_" + order + ".sql"), entries.toString());

        // 文件放到文件服务，应用删除后导入
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem("app.zip", "/import/" + RUN + "/app.zip",
                new ByteArrayInputStream(resp.body())));
        Map<String, Object> pre = new HashMap<>();
        pre.put("file", path);
        // With pre set to "true", the import answers a preview whose extra holds the app name and
        // whether the file carries data.
        pre.put("pre", "true");
        Map<String, Object> preview = importApp(pre).getResponse().getData().getExtra();
        assertEquals("导出应用" + RUN, preview.get("name"));
        assertEquals(true, preview.get("withData"));

        // Deleting the app removes the app row, the order form's metadata and the card on its
        // page. Both data tables are cleared here so that rows found after the import can only
        // come from the file.
        AppServiceHelper.deleteApp(appId);
        assertFalse(QueryServiceHelper.exists("bos_devportal_bizapp", appId));
        assertNull(MetadataDao.getNumberById(order));
        assertFalse(QueryServiceHelper.exists("bos_nocode_card", Long.parseLong(card)), "the page's card goes with the app");
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.basedata, "delete from tk_" + order);
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.basedata, "delete from t_nc_" + item);

        Map<String, Object> values = new HashMap<>();
        values.put("file", path);
        values.put("withData", "true");
        values.put("name", "导入应用" + RUN);
        // a form of the file already in another app: refused
        newForm(newApp("APPY" + RUN, "别的应用" + RUN), item);
        RestApiException taken = assertThrows(RestApiException.class, () -> importApp(values));
        assertEquals("表单已存在，表单id：" + item, taken.getMessage());
        MetadataDao.delFormMetadata(item);

        // The import keeps the exported app id and takes the name from values, while the
        // description comes from the file.
        RestApiServiceData<RestApiSaveResult> result = importApp(values);
        assertTrue(result.isStatus());
        assertEquals(appId, result.getResponse().getData().getExtra().get("appId"));
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        assertEquals("导入应用" + RUN, app.getString("name"));
        assertEquals("说明导出应用" + RUN, app.getString("description"));
        assertEquals(order, MetadataDao.getNumberById(order));
        // The local data-type cache is cleared so that rows() reads the imported form's metadata.
        EntityMetadataCache.removeDataEntityTypeLocalCache(order);
        Map<String, String> expected = new HashMap<>();
        expected.put("first", "1.5");
        expected.put("it's second", "2");
        assertEquals(expected, rows(order));
        assertEquals(Collections.singletonMap("only", "7"), rows(item));
        // The original card id sits again on the page's container.
        assertEquals(List.of(Long.parseLong(card)), QueryServiceHelper.query("bos_nocode_cardcontainer", "cardid",
                new QFilter("pageid", "=", Long.parseLong(page)).toArray()).stream().map(r -> r.getLong("cardid")).collect(java.util.stream.Collectors.toList()));

        // 应用已存在时不能再导入
        RestApiException again = assertThrows(RestApiException.class, () -> importApp(values));
        assertEquals("存在相似应用“导出应用" + RUN + "”，请删除后再导入", again.getMessage());
    }

    @Test
    void exportOfAMissingAppAnswersTheCodesError() throws Exception {
        // The app id names no app. The message is expected to say the app id is wrong or the app
        // was deleted.
        HttpResponse<String> resp = HTTP.send(HttpRequest.newBuilder(URI.create(host + "/nocode/v2/x/y/app_export?appId=NOSUCH" + RUN)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        JSONObject json = JSON.parseObject(resp.body());
        assertFalse(json.getBooleanValue("status"));
        assertTrue(json.getString("message").contains("应用id错误或应用已被删除"), json.getString("message"));
    }

    private static void click(String appId, int times) {
        // Each click is one userlog row of user 1 for the app, with source app and the app id in
        // extrainfo.
        for (int i = 0; i < times; i++) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_nocode_userlog");
            log.set("userid", 1L);
            log.set("eventtype", "click");
            log.set("source", "app");
            log.set("extrainfo", appId);
            log.set("optime", new java.util.Date());
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }

    @Test
    void appEntryAndFrequentlyUsedAppCards() {
        // 无代码应用的编码即其 id
        String a = newApp("ncca" + RUN, "甲" + RUN);
        String b = newApp("nccb" + RUN, "乙" + RUN);
        String c = newApp("nccc" + RUN, "丙" + RUN);
        Map<String, Object> config = new HashMap<>();
        // The entry card is expected to return the apps in the order of appList (c before a) with
        // name and manage flag.
        config.put("appList", Arrays.asList(c, a));
        List<Map<String, Object>> entries = (List<Map<String, Object>>) CardDataManager.getQuery(CardTypeEnum.APP_ENTRY).execute(config).get("appInfos");
        assertEquals(Arrays.asList(c, a), entries.stream().map(r -> r.get("id")).collect(java.util.stream.Collectors.toList()));
        assertEquals("甲" + RUN, entries.get(1).get("name"));
        assertEquals(true, entries.get(1).get("manage"));

        // b gets 3 clicks, c gets 1 and a gets none, so the frequent-app card must rank them b, c,
        // a. A size of 1000 keeps a on the list, and apps from other runs are filtered out before
        // comparing.
        click(b, 3);
        click(c, 1);
        config.put("size", 1000);
        List<Map<String, Object>> used = (List<Map<String, Object>>) CardDataManager.getQuery(CardTypeEnum.FREQUENTLY_USED_APP).execute(config).get("appInfos");
        List<Object> mine = used.stream().map(r -> r.get("id")).filter(id -> Arrays.asList(a, b, c).contains(id)).collect(java.util.stream.Collectors.toList());
        assertEquals(Arrays.asList(b, c, a), mine);
        assertEquals(3L, used.stream().filter(r -> b.equals(r.get("id"))).findFirst().get().get("usedCount"));
    }
}
