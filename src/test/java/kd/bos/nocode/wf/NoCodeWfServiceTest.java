/*
 * Runs the no-code workflow service's nodes end to end against a database that a script brings up.
 * The shared bills are saved once before any test. Each test then calls a node by name, through
 * NoCodeHost.invoke or, in the HTTP cases, through a Jetty server started on a free port, and
 * checks the returned map and the stored bills. Query nodes answer QueryResult HasData or NonData,
 * together with either the requested fields of one record or, in multi mode, QueryDataSet as
 * comma-separated ids. The saved ids and the RUN suffix are shared static state, and tests that
 * set NOCODE_OPENAPI_URL or start a server undo that in finally.
 */
package kd.bos.nocode.wf;

import static kd.bos.nocode.TestForms.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.NoCodeHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The workflow's automatic nodes (NoCodeWfService) as the platform calls them by name: query, calc, update and create bills. */
class NoCodeWfServiceTest {

    /**
     * The two forms the tests write to: a customer form, and a visit form whose customer field
     * holds a customer's id (see data()).
     */
    private static final String CUST = "nctest_wfcust";
    private static final String VISIT = "nctest_wfvisit";
    /**
     * A suffix of at most nine digits, added to bill numbers and names so that queries match only
     * this run's rows and not rows left by earlier runs in the same database; for example, a
     * nanoTime of 5_123_456_789 gives "123456789".
     */
    private static final String RUN = String.valueOf(System.nanoTime() % 1_000_000_000L);

    /**
     * Set once in data() and read by most tests; the visit saved there references custId.
     */
    private static long custId;
    private static long visitId;

    @BeforeAll
    static void data() throws Exception {
        // The script's exit code must be 0, otherwise this assertion fails and none of the tests
        // run.
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        // Customer C has level high and a credit stored with ten decimals, which queryByRela later
        // returns rounded to the field's scale.
        custId = save(CUST, "billno", "C" + RUN, "name", "客户" + RUN, "level", "high", "credit", new BigDecimal("100.0000000000"));
        // A second customer whose name differs from the visit's subject, so that name filters must
        // pick C alone.
        save(CUST, "billno", "D" + RUN, "name", "另一客户" + RUN, "level", "low");
        // The visit's subject equals customer C's name and its customer field holds custId;
        // queryByFilter, queryByApi and queryByRela all rely on this.
        visitId = save(VISIT, "billno", "V" + RUN, "subject", "客户" + RUN, "customer", custId);
    }

    /**
     * kv alternates field name and value; an odd length makes kv[i + 1] throw. The id is read
     * after SaveServiceHelper.save, so this relies on the save filling the primary key, and the
     * cast fails if that key is not a Long.
     */
    private static long save(String form, Object... kv) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(form);
        for (int i = 0; i < kv.length; i += 2) {
            bill.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return (Long) bill.getPkValue();
    }


    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String method, List<Map<String, Object>> in, List<Map<String, Object>> out) {
        return (Map<String, Object>) NoCodeHost.invoke("NoCodeWfService", method, in, out);
    }

    /**
     * Binds port 0 so the system picks a free port, then closes the socket and returns the number;
     * another process could take the port before NoCodeHost.start binds it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void queryByRelationThroughTheServer() throws Exception {
        int port = freePort();
        Server server = NoCodeHost.start(port);
        JSONObject result;
        try {
            // The body is a JSON array of two lists, the node's input and its output fields, in
            // the same shape that call() passes. ${model.customer} reads the visit's customer
            // field (custId), so customer C is the one loaded.
            String body = JSON.toJSONString(List.of(
                    List.of(map("entityNumber", VISIT, "businessKey", String.valueOf(visitId), "refbillField", "${model.customer}",
                            "relaFormId", CUST, "queryNumber", "one")),
                    List.of(map("number", "name"), map("number", "billno"), map("number", "credit"))));
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/nocode/msvc/NoCodeWfService/queryByRela"))
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build();
            result = JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
        } finally {
            // The server is stopped before the assertions so that a failing check does not leave
            // it running; the result is read inside try for that reason.
            server.stop();
        }
        // The whole result is the failure message, so a wrong answer shows what came back.
        assertEquals("HasData", result.getString("QueryResult"), result.toJSONString());
        assertEquals("客户" + RUN, result.getString("name"));
        assertEquals("C" + RUN, result.getString("billno"));
        // 数字按字段的小数位数（库中的列有十位）
        assertEquals("100.00", result.getString("credit"));
    }

    @Test
    void queryByRelationWithoutReferenceHasNoData() {
        // A visit with no customer: the answer is exactly the map below, with no keys for the
        // requested output fields.
        long lone = save(VISIT, "billno", "W" + RUN, "subject", "无客户");
        Map<String, Object> result = call("queryByRela", List.of(map("entityNumber", VISIT, "businessKey", String.valueOf(lone),
                "refbillField", "${model.customer}", "relaFormId", CUST, "queryNumber", "one")), List.of(map("number", "name")));
        assertEquals(Map.of("QueryResult", "NonData"), result);
    }

    @Test
    void queryByFilterWithTheBillsVariable() {
        // the customer whose name is the visit's subject
        Map<String, Object> in = map("entityNumber", VISIT, "businessKey", String.valueOf(visitId), "formId", CUST,
                "filter", List.of(map("fieldName", "name", "compareType", "EQ", "value", "[{\"fieldValue\":\"${model.subject}\"}]")),
                "topNumber", 10, "queryNumber", "multi");
        // The filter's value is JSON text whose ${model.subject} resolves against the visit to
        // "客户" + RUN, which matches customer C only. Multi mode with topNumber 10 returns the
        // matching ids joined by commas, here just one.
        Map<String, Object> result = call("queryByFilter", List.of(in), List.of(map("number", "QueryDataSet")));
        assertEquals("HasData", result.get("QueryResult"));
        assertEquals(String.valueOf(custId), result.get("QueryDataSet"));
    }

    @Test
    void queryByApiServedOnThisMachine() throws Exception {
        // An API on an ephemeral local port. The handler assumes a query string, answers two rows
        // when it contains name=客户 + RUN and no rows otherwise; the second row has no id.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/openapi/customers", exchange -> {
            // the API answers the rows whose name is the query's name parameter
            String query = java.net.URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            String body = query.contains("name=客户" + RUN)
                    ? "{\"errorCode\":\"0\",\"data\":{\"rows\":[{\"id\":\"" + custId + "\",\"name\":\"客户" + RUN + "\",\"level\":\"high\"},{\"name\":\"无编号\"}]}}"
                    : "{\"errorCode\":\"0\",\"data\":{\"rows\":[]}}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        api.start();
        // The base URL plus apiId "customers" gives the /openapi/customers context created above.
        System.setProperty("NOCODE_OPENAPI_URL", "http://127.0.0.1:" + api.getAddress().getPort() + "/openapi/");
        try {
            Map<String, Object> in = map("entityNumber", VISIT, "businessKey", String.valueOf(visitId), "apiId", "customers", "formId", CUST,
                    "apiFilter", List.of(map("fieldName", "name", "value", "[{\"fieldValue\":\"${model.subject}\"}]")),
                    "topNumber", 5, "queryNumber", "one");
            // In one mode the output fields are read from the first row, so level is "high".
            Map<String, Object> result = call("queryByApi", List.of(in), List.of(map("number", "level"), map("number", "name")));
            assertEquals("HasData", result.get("QueryResult"));
            assertEquals("high", result.get("level"));
            // many rows: the ids of those that have one
            in.put("queryNumber", "multi");
            // Only custId is expected because the second row has no id.
            assertEquals(String.valueOf(custId), call("queryByApi", List.of(in), List.of(map("number", "QueryDataSet"))).get("QueryDataSet"));
            // Back to one mode, so that only the changed address can make the next call fail.
            in.put("queryNumber", "one");

            // an API address that is not this machine is refused
            System.setProperty("NOCODE_OPENAPI_URL", "http://192.0.2.1/openapi/");
            KDBizException e = assertThrows(KDBizException.class, () -> call("queryByApi", List.of(in), List.of(map("number", "level"))));
            assertTrue(e.getMessage().contains("只允许调用本机地址"), e.getMessage());
        } finally {
            // Cleared so that later tests do not reach the stopped API.
            System.clearProperty("NOCODE_OPENAPI_URL");
            api.stop(0);
        }
    }

    @Test
    void queryByApiOfThisServersRestRoute() throws Exception {
        // Together with C and D this gives the customer form at least three bills, so only
        // topNumber 2 can explain why exactly two ids come back.
        save(CUST, "billno", "G" + RUN, "name", "第三客户", "level", "low");
        int port = freePort();
        Server server = NoCodeHost.start(port);
        // Points the API base at this test's own server, so apiId "v2/wfapp/" + CUST resolves to
        // the form's REST list route.
        System.setProperty("NOCODE_OPENAPI_URL", "http://127.0.0.1:" + port + "/nocode");
        try {
            // the form's list as the REST route answers it ({status, response: {data: {rows}}}), at most topNumber rows
            Map<String, Object> in = map("entityNumber", VISIT, "businessKey", String.valueOf(visitId), "apiId", "v2/wfapp/" + CUST, "formId", CUST,
                    "apiFilter", List.of(), "topNumber", 2, "queryNumber", "multi");
            Map<String, Object> result = call("queryByApi", List.of(in), List.of(map("number", "QueryDataSet")));
            assertEquals("HasData", result.get("QueryResult"));
            // QueryDataSet is a comma-joined string, and two parts means two ids; the message
            // prints the whole result.
            assertEquals(2, ((String) result.get("QueryDataSet")).split(",").length, String.valueOf(result));
        } finally {
            System.clearProperty("NOCODE_OPENAPI_URL");
            server.stop();
        }
    }

    @Test
    void invokeApiForManyRecordsKeepsThemInATemporaryForm() throws Exception {
        int port = freePort();
        Server server = NoCodeHost.start(port);
        try {
            String base = "http://127.0.0.1:" + port + "/nocode/v2/nocode/bos_devportal_bizapp";
            // Creates an app over REST and reads its id from response.data.result[0].id. The
            // invokeApi call below needs an appId, and the app list needs at least one row.
            HttpRequest create = HttpRequest.newBuilder(URI.create(base))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"data\":[{\"name\":\"接口应用\",\"image\":\"a.png\"}]}")).build();
            String appId = JSON.parseObject(HttpClient.newHttpClient().send(create, HttpResponse.BodyHandlers.ofString()).body())
                    .getJSONObject("response").getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
            // this server's app list as the API: its rows (at most topNumber) become rows of a temporary form
            Map<String, Object> in = map("entityNumber", VISIT, "businessKey", String.valueOf(visitId), "appId", appId, "method", "get",
                    "url", base + "?app_filter=1", "requestHeader", "[]", "queryNumber", "multi", "timeout", "10", "topNumber", 1,
                    "multiArgName", "response.data.rows", "procInstId", 7_000_000_000L + visitId,
                    "responseParams", JSON.toJSONString(List.of(map("name", "name", "fieldName", "名称", "fieldType", "text", "responseType", "body"))));
            Map<String, Object> result = call("invokeApi", List.of(in), List.of(map("number", "QueryDataSet")));
            String form = (String) result.get("billEntityId");
            // With topNumber 1, QueryDataSet holds a single id, which is why Long.valueOf can
            // parse it; the row is loaded from the form named by billEntityId.
            DynamicObject row = BusinessDataServiceHelper.loadSingle(Long.valueOf((String) result.get("QueryDataSet")), form);
            assertTrue(row.getString("name").length() > 0);
            assertEquals(form, QueryServiceHelper.queryOne("bos_nocode_tmpform", "entityNumber",
                    new QFilter("procInstId", "=", 7_000_000_000L + visitId).toArray()).getString("entityNumber"));
        } finally {
            server.stop();
        }
    }

    @Test
    void calcWithoutExpressionsAndIntoTheBill() {
        long visit = save(VISIT, "billno", "X" + RUN, "subject", "待拜访");
        // a number rounded to two places; a text assigned to the bill's field (no expression to evaluate)
        Map<String, Object> result = call("calc", List.of(map("expression", 12.345, "formId", VISIT, "businessKey", String.valueOf(visit)),
                        map("expression", "'已拜访'", "formId", VISIT, "businessKey", String.valueOf(visit), "target", "subject")),
                List.of(map("number", "total", "type", "number"), map("number", "target")));
        assertEquals(new BigDecimal("12.35"), result.get("total"));
        assertEquals("已拜访", result.get("target"));
        assertEquals("已拜访", BusinessDataServiceHelper.loadSingle(visit, VISIT).getString("subject"));
    }

    @Test
    void updateBillFromTheProcess() {
        long other = save(CUST, "billno", "E" + RUN, "name", "改前", "level", "low");
        // Both entries update the same customer, chosen by pkId. f1 sets level from the item text
        // "HIGH", and f2 sets credit from "1,234.5". The result's id is the updated bill's id.
        Map<String, Object> result = call("updateBill", List.of(
                map("businessFormId", VISIT, "businessKey", String.valueOf(visitId), "refFormId", CUST, "pkId", String.valueOf(other),
                        "expression", "HIGH", "f1", "level"),
                map("businessFormId", VISIT, "businessKey", String.valueOf(visitId), "refFormId", CUST, "pkId", String.valueOf(other),
                        "expression", "1,234.5", "f2", "credit")), List.of());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(other, CUST);
        // the combo takes its item's value, the number loses its thousands separator and gets the field's scale
        assertEquals("high", bill.getString("level"));
        // compareTo ignores scale, so 1234.50 equals the stored value whatever scale the field
        // gives it.
        assertEquals(0, new BigDecimal("1234.50").compareTo(bill.getBigDecimal("credit")));
        assertEquals(String.valueOf(other), String.valueOf(result.get("id")));

        // No pkId and businessKey "1": the target bill cannot be found, and the node throws the
        // message checked below.
        KDBizException e = assertThrows(KDBizException.class, () -> call("updateBill",
                List.of(map("businessFormId", VISIT, "businessKey", "1", "refFormId", CUST, "expression", "x", "f", "name")), List.of()));
        assertEquals("修改表单目标记录不存在", e.getMessage());
    }

    @Test
    void newBillFromTheProcess() {
        Map<String, Object> result = call("newBill", List.of(
                map("businessFormId", VISIT, "businessKey", String.valueOf(visitId), "refFormId", CUST, "expression", "'新客户'", "f1", "name"),
                map("businessFormId", VISIT, "businessKey", String.valueOf(visitId), "refFormId", CUST, "expression", "88", "f2", "credit")),
                List.of());
        // newBill answers the new bill's id, from which it is loaded.
        Object id = result.get("id");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, CUST);
        assertEquals("新客户", bill.getString("name"));
        // compareTo ignores scale, so 88 equals the stored value whatever scale the field gives
        // it.
        assertEquals(0, new BigDecimal("88").compareTo(bill.getBigDecimal("credit")));
        // the new bill gets its number from the code rule
        assertTrue(bill.getString("billno").matches("\\d{8}\\d{4}"), bill.getString("billno"));
    }

    @Test
    void newBillsOnePerRecordOfTheLoop() {
        long other = save(CUST, "billno", "F" + RUN, "name", "循环客户" + RUN, "level", "low");
        // In loop mode the expression tells the node, for each customer id in loopby, to read that
        // customer's name and write it into the new visit's subject.
        String perRecord = "multiRefBillInfo:" + JSON.toJSONString(map("formId", CUST, "propertyName", "name", "value", "name"));
        Map<String, Object> result = call("newBill", List.of(map("businessFormId", VISIT, "businessKey", String.valueOf(visitId), "refFormId", VISIT,
                "newMode", "loop", "loopby", custId + "," + other, "expression", perRecord, "f1", "subject")), List.of());
        // One new visit per looped id, with the ids joined by commas in loopby order, which is why
        // index 0 belongs to custId and index 1 to other.
        String[] ids = ((String) result.get("QueryDataSet")).split(",");
        assertEquals(2, ids.length);
        assertEquals("客户" + RUN, BusinessDataServiceHelper.loadSingle(Long.valueOf(ids[0]), VISIT).getString("subject"));
        assertEquals("循环客户" + RUN, BusinessDataServiceHelper.loadSingle(Long.valueOf(ids[1]), VISIT).getString("subject"));
    }
}
