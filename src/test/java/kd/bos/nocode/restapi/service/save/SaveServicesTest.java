/*
 * Tests bill saving and entry-row edits against a running host. Setup runs the Postgres stub
 * script once and starts a Jetty server on a free port. Most tests save bills through
 * TestForms.save and reload them with BusinessDataServiceHelper to check what was stored, reading
 * each bill's outcome from the item with its input index. The entry-row test goes over HTTP to the
 * entryrows path instead, where POST appends rows to a bill and DELETE removes them by row id. RUN
 * keeps subjects and bill numbers of one run apart from rows left in the same database by earlier
 * runs.
 */
package kd.bos.nocode.restapi.service.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.NoCodeHost;
import kd.bos.nocode.TestForms;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Saving bills (SaveService as SaveRestApiServiceImpl drives it) and their entry rows through the servlet. */
class SaveServicesTest {

    private static final String FORM = "nctest_order";
    /**
     * The first eight characters of a random UUID. They are appended to subjects and given bill
     * numbers so that the duplicate-number check in saveValidatesRequiredFieldsAndUniqueNumbers
     * only meets numbers made in this run.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // The stub script must exit with 0, or setup fails before a server is started.
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed again so that the
        // host can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = NoCodeHost.start(port);
        // Only call() uses this URL: the entryrows path of FORM in app app1.
        base = "http://127.0.0.1:" + port + "/nocode/v2/app1/" + FORM + "/entryrows";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static RestApiSaveItemData row(RestApiSaveResult result, int index) {
        // Matches on the bill's index in the input array, so the order of the result list does not
        // matter. orElseThrow fails the test if that bill got no item.
        return result.getResult().stream().filter(r -> r.getBillIndex() == index).findFirst().orElseThrow();
    }

    private static String messages(RestApiSaveItemData row) {
        // Joins every row message of every error with "; ". A row without errors gives an empty
        // string, which is why this also serves as the message of the success assertions.
        return row.getErrors().stream().flatMap(e -> e.getRowMsg().stream()).collect(Collectors.joining("; "));
    }

    private static DynamicObject load(String id) {
        // The id string is parsed as a long, so a non-numeric id throws before anything is loaded.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(id), FORM);
    }

    private static JSONObject call(String method, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base)).method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        // The body string is sent unchanged for both POST and DELETE, and the answer is parsed as
        // one JSON object.
        return JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void saveCreatesTwoBillsAndUpdatesOne() {
        // Two bills in one save. The first gives the customer by number and has two entry rows.
        // The second gives qty as the string '7', a date with a time, and the customer by id 5002,
        // which must resolve to customer C002.
        RestApiSaveResult created = TestForms.save(FORM, "[{subject:'甲" + RUN + "',qty:3,orderdate:'2024-05-01',level:'high',customer:{number:'C001'},"
                + "entryentity:[{product:'笔',price:2},{product:'纸',price:5}]},"
                + "{subject:'乙" + RUN + "',qty:'7',orderdate:'2024-05-02 08:30:00',level:'low',customer:5002}]");
        RestApiSaveItemData first = row(created, 0);
        RestApiSaveItemData second = row(created, 1);
        assertTrue(first.isBillStatus() && second.isBillStatus(), messages(first) + messages(second));
        // Generated bill numbers must begin with today's date as yyyyMMdd and differ between the
        // two bills.
        String day = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        assertTrue(first.getNumber().startsWith(day) && second.getNumber().startsWith(day));
        assertFalse(first.getNumber().equals(second.getNumber()));

        DynamicObject bill = load(first.getId());
        assertEquals("甲" + RUN, bill.getString("subject"));
        assertEquals(3, bill.getInt("qty"));
        assertEquals("2024-05-01", new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("orderdate")));
        assertEquals("high", bill.getString("level"));
        // A newly saved bill is expected to have bill status A.
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("C001", bill.getDynamicObject("customer").getString("number"));
        assertEquals(List.of("笔", "纸"), bill.getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("product")).collect(Collectors.toList()));
        assertEquals("C002", load(second.getId()).getDynamicObject("customer").getString("number"));

        // The primary key of the second entry row (纸) lets the update touch only that row.
        Object rowId = bill.getDynamicObjectCollection("entryentity").get(1).getPkValue();
        // The update sends only the bill id, a new subject and one entry row with its id. The bill
        // number must stay the generated one, and that row's price must become 9.
        RestApiSaveResult updated = TestForms.save(FORM, "[{id:" + first.getId() + ",subject:'甲改',entryentity:[{id:" + rowId + ",price:9}]}]");
        assertTrue(row(updated, 0).isBillStatus(), messages(row(updated, 0)));
        bill = load(first.getId());
        assertEquals("甲改", bill.getString("subject"));
        assertEquals(first.getNumber(), bill.getString("billno"));
        assertEquals(9, bill.getDynamicObjectCollection("entryentity").stream().filter(r -> r.getPkValue().equals(rowId)).findFirst().orElseThrow().getInt("price"));
    }

    @Test
    void wrongValuesAreReportedOnTheirRow() {
        // The first bill has a wrong value in five fields and the second is valid. The first bill
        // fails with every error on its own row, while the second still saves.
        RestApiSaveResult result = TestForms.save(FORM, "[{subject:'坏" + RUN + "',qty:'abc',level:'mid',orderdate:'明天',customer:{number:'C009'},entryentity:[{price:'x'}]},"
                + "{subject:'好" + RUN + "',qty:1}]");
        RestApiSaveItemData bad = row(result, 0);
        assertFalse(bad.isBillStatus());
        String msg = messages(bad);
        // Each label of a wrongly filled field must appear in Chinese quotes somewhere in the
        // joined messages.
        for (String field : new String[]{"数量", "级别", "日期", "客户", "单价"}) {
            assertTrue(msg.contains("“" + field + "”"), msg);
        }
        assertTrue(row(result, 1).isBillStatus(), messages(row(result, 1)));
    }

    @Test
    void saveValidatesRequiredFieldsAndUniqueNumbers() {
        // Bill 0 lacks the required subject. Bill 1 gives number N+RUN and keeps it. Bill 2
        // repeats that number in the same request and is refused as already existing.
        RestApiSaveResult result = TestForms.save(FORM, "[{qty:1},{subject:'号" + RUN + "',billno:'N" + RUN + "'},{subject:'重',billno:'N" + RUN + "'}]");
        assertTrue(messages(row(result, 0)).contains("请填写“主题”"), messages(row(result, 0)));
        assertTrue(row(result, 1).isBillStatus());
        assertEquals("N" + RUN, row(result, 1).getNumber());
        assertFalse(row(result, 2).isBillStatus());
        assertTrue(messages(row(result, 2)).contains("单据编号“N" + RUN + "”已存在"), messages(row(result, 2)));
    }

    @Test
    void appendAndDeleteEntryRowsThroughTheServer() throws Exception {
        // The bill is made with one entry row through TestForms. The later steps then go through
        // the server only.
        String id = row(TestForms.save(FORM, "[{subject:'分录" + RUN + "',entryentity:[{product:'原',price:1}]}]"), 0).getId();

        // POST adds the two rows after the existing one, so three rows in this order are expected.
        JSONObject appended = call("POST", "{data:[{id:" + id + ",entryentity:[{product:'加一',price:2},{product:'加二',price:3}]}]}");
        assertTrue(appended.getBooleanValue("status"), appended.toJSONString());
        List<DynamicObject> rows = load(id).getDynamicObjectCollection("entryentity");
        assertEquals(List.of("原", "加一", "加二"), rows.stream().map(r -> r.getString("product")).collect(Collectors.toList()));

        // DELETE names rows 0 and 2 by primary key. Only the middle row remains, and the bill's
        // subject is untouched.
        JSONObject deleted = call("DELETE", "{data:[{id:" + id + ",entryentity:[{id:" + rows.get(0).getPkValue() + "},{id:" + rows.get(2).getPkValue() + "}]}]}");
        assertTrue(deleted.getBooleanValue("status"), deleted.toJSONString());
        assertEquals(List.of("加一"), load(id).getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("product")).collect(Collectors.toList()));
        assertEquals("分录" + RUN, load(id).getString("subject"));

        // No bill with id 1 exists, as the final assertNull confirms. POST answers "data not
        // found", while DELETE answers with its own message.
        JSONObject noBill = call("POST", "{data:[{id:1,entryentity:[{product:'x'}]}]}");
        assertFalse(noBill.getBooleanValue("status"));
        assertEquals("data not found", noBill.getString("message"));
        noBill = call("DELETE", "{data:[{id:1,entryentity:[{id:1}]}]}");
        assertFalse(noBill.getBooleanValue("status"));
        assertEquals("未查找到需要删除分录的单据数据", noBill.getString("message"));
        assertNull(load("1"));
    }
}
