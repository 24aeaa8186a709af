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
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.NoCodeHost;

/** A new user's path through the server: an app, a form with fields, its rows queried, edited and deleted; apps listed, renamed, deleted. */
class EndToEndTest {

    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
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
        StringBuilder url = new StringBuilder(base).append(path);
        for (int i = 0; i < query.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(query[i]).append('=').append(URLEncoder.encode(query[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(url.toString()))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    private static JSONObject ok(JSONObject answer) {
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        return answer.getJSONObject("response").getJSONObject("data");
    }

    /** The saved rows' ids, in the order they were sent. */
    private static List<String> ids(JSONObject saved) {
        return saved.getJSONArray("result").stream().map(r -> (JSONObject) r).sorted(java.util.Comparator.comparingInt(r -> r.getIntValue("billIndex")))
                .map(r -> r.getString("id")).collect(Collectors.toList());
    }

    private static List<String> goods(JSONObject page) {
        return page.getJSONArray("rows").stream().map(r -> ((JSONObject) r).getString("goods")).collect(Collectors.toList());
    }

    @Test
    void buildAnAppAndWorkWithItsData() throws Exception {
        String app = ids(ok(call("POST", "nocode/bos_devportal_bizapp", "{data:[{name:'采购',image:'app.png'}]}"))).get(0);
        String form = ids(ok(call("POST", app + "/common/excel/create/save", "{data:[{appId:'" + app + "',name:'订单',fileUrl:'order.xlsx',sheetName:'Sheet1',row:1,col:1,fields:["
                + "{id:'g1',number:'goods',name:'货品',type:'nocodetextfield'},{id:'q1',number:'qty',name:'数量',type:'nocodedecimalfield'}]}]}"))).get(0);

        List<String> rows = ids(ok(call("POST", app + "/" + form, "{data:[{goods:'笔',qty:3},{goods:'纸',qty:7},{goods:'墨',qty:5}]}")));
        assertEquals(3, rows.size());

        // more than 3, most first, one a page: the second page holds the second
        JSONObject page = ok(call("GET", app + "/" + form, null, "select", "goods,qty", "filter", "qty BT 3", "order_by", "qty desc",
                "page_no", "2", "page_size", "1"));
        assertEquals(2, page.getIntValue("totalCount"));
        assertEquals(List.of("墨"), goods(page));
        assertEquals(5, page.getJSONArray("rows").getJSONObject(0).getBigDecimal("qty").intValue());
        assertFalse(page.getJSONArray("rows").getJSONObject(0).containsKey("createdate"));

        ok(call("POST", app + "/" + form, "{data:[{id:" + rows.get(0) + ",goods:'铅笔',qty:9}]}"));
        JSONObject deleted = ok(call("DELETE", app + "/" + form, null, "filter", "id EQ " + rows.get(1)));
        assertEquals(1, deleted.getIntValue("successCount"));
        assertEquals(List.of("墨", "铅笔"), goods(ok(call("GET", app + "/" + form, null, "select", "goods", "order_by", "qty"))));
    }

    @Test
    void listRenameAndDeleteApps() throws Exception {
        String app = ids(ok(call("POST", "nocode/bos_devportal_bizapp", "{data:[{name:'库存',image:'app.png'}]}"))).get(0);
        ok(call("POST", "nocode/bos_devportal_bizapp", "{data:[{id:'" + app + "',name:'仓库',image:'stock.png'}]}"));
        JSONArray mine = ok(call("GET", "nocode/bos_devportal_bizapp", null, "app_filter", "1", "page_size", "1000")).getJSONArray("rows");
        JSONObject row = mine.stream().map(r -> (JSONObject) r).filter(r -> app.equals(r.getString("id"))).findFirst().orElseThrow();
        assertEquals("仓库", row.getString("name"));
        assertEquals("stock.png", row.getString("image"));

        assertEquals(1, ok(call("DELETE", "nocode/bos_devportal_bizapp", null, "filter", "id EQ '" + app + "'")).getIntValue("successCount"));
        mine = ok(call("GET", "nocode/bos_devportal_bizapp", null, "app_filter", "1", "page_size", "1000")).getJSONArray("rows");
        assertFalse(mine.stream().anyMatch(r -> app.equals(((JSONObject) r).getString("id"))));

        JSONObject empty = call("POST", "nocode/bos_devportal_bizapp", "{data:[{name:' ',image:'app.png'}]}");
        assertFalse(empty.getBooleanValue("status"));
        assertEquals("应用名称不能为空", empty.getString("message"));
    }
}
