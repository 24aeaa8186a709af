/*
 * Exercises the HTTP API end to end against one host started once for the class on a free port,
 * with base pointing at /nocode/v2/. Each test creates its own app, form or user through the API
 * before querying, editing or deleting rows, so tests don't rely on each other's data although
 * they share the server and database. Requests go through callAs, which encodes query pairs and
 * can act as another user through a header. ok checks the status and unwraps response.data, and
 * ids orders saved results by billIndex so the ids line up with the rows sent.
 */
package kd.bos.nocode.restapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.NoCodeHost;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.TestForms;
import kd.bos.nocode.ext.metadata.entity.NoCodeEntryEntity;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;

/** A new user's path through the server: an app, a form with fields, its rows queried, edited and deleted; apps listed, renamed, deleted. */
class EndToEndTest {

    /**
     * Shared by all tests and stopped once after the last one.
     */
    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        // Binding port 0 lets the system pick a free port, which is read and released before the
        // host starts on it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = NoCodeHost.start(port);
        base = "http://127.0.0.1:" + port + "/nocode/v2/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** One request: path under /nocode/v2/, query as name, value pairs (encoded here), an optional JSON body. */
    private static JSONObject call(String method, String path, String body, String... query) throws Exception {
        return callAs(null, method, path, body, query);
    }

    /** The same request as the user with that id (header X-NoCode-User; null: the administrator). */
    private static JSONObject callAs(String user, String method, String path, String body, String... query) throws Exception {
        // Values are URL-encoded but names are not; e.g. ("filter", "qty BT 3") becomes
        // ?filter=qty+BT+3.
        StringBuilder url = new StringBuilder(base).append(path);
        for (int i = 0; i < query.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(query[i]).append('=').append(URLEncoder.encode(query[i + 1], StandardCharsets.UTF_8));
        }
        // A null body sends no body at all, which is how GET and DELETE calls are made.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString()))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            request.header("X-NoCode-User", user);
        }
        // Every answer, failed or not, is parsed as a JSON object; callers check status themselves
        // or through ok.
        return JSON.parseObject(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Fails with the whole answer as message when status is false; otherwise returns
     * response.data.
     */
    private static JSONObject ok(JSONObject answer) {
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        return answer.getJSONObject("response").getJSONObject("data");
    }

    /** The saved rows' ids, in the order they were sent. */
    private static List<String> ids(JSONObject saved) {
        // Sorting by billIndex makes the list follow the order of the data array even if the
        // server answers in another order; e.g. results with billIndex 1, 0, 2 are reordered to 0,
        // 1, 2.
        return saved.getJSONArray("result").stream().map(r -> (JSONObject) r).sorted(java.util.Comparator.comparingInt(r -> r.getIntValue("billIndex")))
                .map(r -> r.getString("id")).collect(Collectors.toList());
    }

    /**
     * Returns each row's goods value in the order the page lists the rows.
     */
    private static List<String> goods(JSONObject page) {
        return page.getJSONArray("rows").stream().map(r -> ((JSONObject) r).getString("goods")).collect(Collectors.toList());
    }

    @Test
    void buildAnAppAndWorkWithItsData() throws Exception {
        // Creating an app is a save on bos_devportal_bizapp under the nocode path; the returned id
        // is the app part of every later path.
        String app = ids(ok(call("POST", "nocode/bos_devportal_bizapp", "{data:[{name:'采购',image:'app.png'}]}"))).get(0);
        // The excel create route makes a form with a text field goods and a decimal field qty and
        // returns the new form's id.
        String form = ids(ok(call("POST", app + "/common/excel/create/save", "{data:[{appId:'" + app + "',name:'订单',fileUrl:'order.xlsx',sheetName:'Sheet1',row:1,col:1,fields:["
                + "{id:'g1',number:'goods',name:'货品',type:'nocodetextfield'},{id:'q1',number:'qty',name:'数量',type:'nocodedecimalfield'}]}]}"))).get(0);

        // Three rows saved in one call; their ids come back in the order sent.
        List<String> rows = ids(ok(call("POST", app + "/" + form, "{data:[{goods:'笔',qty:3},{goods:'纸',qty:7},{goods:'墨',qty:5}]}")));
        assertEquals(3, rows.size());

        // more than 3, most first, one a page: the second page holds the second
        JSONObject page = ok(call("GET", app + "/" + form, null, "select", "goods,qty", "filter", "qty BT 3", "order_by", "qty desc",
                "page_no", "2", "page_size", "1"));
        // Of qty 3, 7 and 5 the filter keeps 7 and 5, so the total is 2, and page 2 of size 1
        // under qty desc is the row with 5, 墨.
        assertEquals(2, page.getIntValue("totalCount"));
        assertEquals(List.of("墨"), goods(page));
        assertEquals(5, page.getJSONArray("rows").getJSONObject(0).getBigDecimal("qty").intValue());
        // Only the selected fields come back, so createdate is absent from the row.
        assertFalse(page.getJSONArray("rows").getJSONObject(0).containsKey("createdate"));

        // edited by another user: the modifier and modify time change, the creator and create time stay
        JSONObject created = ok(call("GET", app + "/" + form, null, "filter", "id EQ " + rows.get(0))).getJSONArray("rows").getJSONObject(0);
        // A new user whose number includes nanoTime, so each run saves a different number.
        String editor = ids(ok(call("POST", "nocode/bos_user", "{data:[{number:'e" + System.nanoTime() + "',name:'编辑人'}]}"))).get(0);
        // The pause makes the modify time later than the create time even if times are kept only
        // to the second.
        Thread.sleep(1000);
        // Saving with an existing id updates that row instead of adding one.
        ok(callAs(editor, "POST", app + "/" + form, "{data:[{id:" + rows.get(0) + ",goods:'铅笔',qty:9}]}"));
        JSONObject edited = ok(call("GET", app + "/" + form, null, "filter", "id EQ " + rows.get(0))).getJSONArray("rows").getJSONObject(0);
        assertEquals("administrator", created.getString("nocodemodifierfield"));
        assertEquals(List.of("administrator", created.getString("nocodecreatedatefield"), "编辑人"), List.of(edited.getString("nocodecreatorfield"),
                edited.getString("nocodecreatedatefield"), edited.getString("nocodemodifierfield")));
        // The times are compared as strings, which orders them correctly only while both use the
        // same fixed format.
        assertTrue(edited.getString("nocodemodifydatefield").compareTo(created.getString("nocodecreatedatefield")) > 0, edited.toJSONString());
        // Deletes the second row, 纸, by filter; successCount gives the number deleted.
        JSONObject deleted = ok(call("DELETE", app + "/" + form, null, "filter", "id EQ " + rows.get(1)));
        assertEquals(1, deleted.getIntValue("successCount"));
        // The remaining rows sorted by qty ascending: 墨 with 5, then 铅笔 with 9.
        assertEquals(List.of("墨", "铅笔"), goods(ok(call("GET", app + "/" + form, null, "select", "goods", "order_by", "qty"))));
    }

    @Test
    void entryRowsShowTheirValues() throws Exception {
        // The form here is built as metadata in the test rather than through the excel route, so
        // it can have an entry.
        String app = ids(ok(call("POST", "nocode/bos_devportal_bizapp", "{data:[{name:'入库',image:'app.png'}]}"))).get(0);
        // The form number is made unique per run from nanoTime modulo one billion.
        String form = "e2e" + System.nanoTime() % 1_000_000_000L;
        EntityMetadata entity = TestForms.entity(form, form, app, TestForms.field(new NoCodeTextField(), "title"));
        // The entry lines gets its own table and the form as parent, and its two fields below are
        // parented to the entry, not the form.
        NoCodeEntryEntity lines = new NoCodeEntryEntity();
        lines.setId("lines_" + form);
        lines.setKey("lines");
        lines.setTableName("tk_" + form + "_e");
        lines.setParentId(form);
        entity.getItems().add(lines);
        for (Field<?> field : List.of(TestForms.field(new NoCodeTextField(), "goods"), TestForms.field(new NoCodeDecimalField(), "amount"))) {
            field.setParentId(lines.getId());
            entity.getItems().add(field);
        }
        // The form and entity metadata must be saved before the API can save bills of this form.
        MetadataDao.save(TestForms.form(form, form, "入库单", app), entity);
        // One bill with two entry rows.
        String bill = ids(ok(call("POST", app + "/" + form, "{data:[{title:'一号',lines:[{goods:'螺丝',amount:1.5},{goods:'螺母',amount:0}]}]}"))).get(0);

        // the entry's rows of one bill, a page of one
        JSONObject page = ok(call("GET", app + "/" + form, null, "entry", "lines", "filter", "id EQ " + bill, "page_no", "2", "page_size", "1"));
        // With entry=lines the query pages over the bill's entry rows: the total is 2, and page 2
        // of size 1 is 螺母, with its amount of 0 returned as "0.00".
        assertEquals(2, page.getIntValue("totalCount"));
        assertEquals(Map.of("goods", "螺母", "amount", "0.00"), rowValues(page.getJSONArray("rows").getJSONObject(0)));

        // a list query with entry columns lists the entry's rows under each bill
        JSONObject row = ok(call("GET", app + "/" + form, null, "select", "title,lines.goods")).getJSONArray("rows").getJSONObject(0);
        assertEquals("一号", row.getString("title"));
        // Entry rows appear under lines in saved order, each holding only the selected goods once
        // its id is removed.
        assertEquals(List.of(Map.of("goods", "螺丝"), Map.of("goods", "螺母")),
                row.getJSONArray("lines").stream().map(r -> rowValues((JSONObject) r)).collect(Collectors.toList()));
    }

    /** A row's values without its id. */
    private static Map<String, Object> rowValues(JSONObject row) {
        // A copy, so the id can be dropped without changing the JSON object; ids differ per run
        // and can't be compared.
        Map<String, Object> values = new HashMap<>(row);
        values.remove("id");
        return values;
    }

    @Test
    void statisticsGroupDatesByDayAndDecimalsInTheFieldsScale() throws Exception {
        String app = ids(ok(call("POST", "nocode/bos_devportal_bizapp", "{data:[{name:'物料',image:'app.png'}]}"))).get(0);
        String form = ids(ok(call("POST", app + "/common/excel/create/save", "{data:[{appId:'" + app + "',name:'物料',fileUrl:'m.xlsx',sheetName:'Sheet1',row:1,col:1,fields:["
                + "{id:'p1',number:'price',name:'单价',type:'nocodedecimalfield'},{id:'d1',number:'day',name:'日期',type:'nocodedatefield',formatType:'0'}]}]}"))).get(0);
        // Two rows fall on the same day at different hours and the third, a day later, has no time
        // part; the prices are 45.5 twice and 3.
        ok(call("POST", app + "/" + form, "{data:[{price:45.5,day:'2024-03-05 08:00:00'},{price:45.5,day:'2024-03-05 18:00:00'},{price:3,day:'2024-03-06'}]}"));
        // Grouping by the date field counts by day regardless of the hour, so the two same-day
        // rows form one group of 2.
        assertEquals(Map.of("2024-03-05", 2, "2024-03-06", 1), groups(app, form, "day"));
        // Decimal labels carry two digits after the point: 45.5 is labelled 45.50 and 3 is
        // labelled 3.00.
        assertEquals(Map.of("45.50", 2, "3.00", 1), groups(app, form, "price"));
    }

    /** The field statistics' groups: label to count. */
    private static Map<String, Integer> groups(String app, String form, String field) throws Exception {
        // stat=field answers one row whose details.group holds a label and a value.count for each
        // group; toMap throws if a label repeats.
        return ok(call("GET", app + "/" + form, null, "stat", field)).getJSONArray("rows").getJSONObject(0).getJSONObject("details")
                .getJSONArray("group").stream().map(g -> (JSONObject) g)
                .collect(Collectors.toMap(g -> g.getString("label"), g -> g.getJSONObject("value").getIntValue("count")));
    }

    @Test
    void listRenameAndDeleteApps() throws Exception {
        String app = ids(ok(call("POST", "nocode/bos_devportal_bizapp", "{data:[{name:'库存',image:'app.png'}]}"))).get(0);
        // Saving with the app's id renames it and changes its image.
        ok(call("POST", "nocode/bos_devportal_bizapp", "{data:[{id:'" + app + "',name:'仓库',image:'stock.png'}]}"));
        // app_filter=1 with a page size of 1000 lists the apps, and the renamed one is found among
        // them by id.
        JSONArray mine = ok(call("GET", "nocode/bos_devportal_bizapp", null, "app_filter", "1", "page_size", "1000")).getJSONArray("rows");
        JSONObject row = mine.stream().map(r -> (JSONObject) r).filter(r -> app.equals(r.getString("id"))).findFirst().orElseThrow();
        assertEquals("仓库", row.getString("name"));
        assertEquals("stock.png", row.getString("image"));

        // The app id is quoted in the filter, unlike the numeric row ids in the other tests;
        // successCount must be 1.
        assertEquals(1, ok(call("DELETE", "nocode/bos_devportal_bizapp", null, "filter", "id EQ '" + app + "'")).getIntValue("successCount"));
        mine = ok(call("GET", "nocode/bos_devportal_bizapp", null, "app_filter", "1", "page_size", "1000")).getJSONArray("rows");
        assertFalse(mine.stream().anyMatch(r -> app.equals(((JSONObject) r).getString("id"))));

        // A name of only a space is refused with a message, so a blank name counts as empty.
        JSONObject empty = call("POST", "nocode/bos_devportal_bizapp", "{data:[{name:' ',image:'app.png'}]}");
        assertFalse(empty.getBooleanValue("status"));
        assertEquals("应用名称不能为空", empty.getString("message"));
    }
}
