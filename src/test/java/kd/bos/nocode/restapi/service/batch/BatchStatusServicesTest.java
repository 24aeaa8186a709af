/*
 * Starts the NoCodeHost servlet on a free port and drives REST routes under
 * /nocode/v2/app1/nctest_status over HTTP. It covers status operations on bills chosen by a
 * filter, batch edits, refusals, and the turning of filter JSON into QFilter. server and base are
 * set once in start() and shared by all tests, and stop() shuts the server after the last test.
 * Most tests save their own bills with a random reason and filter on it, so rows from earlier runs
 * or other tests are never chosen. One test instead builds a new app and form from a sheet.
 */
package kd.bos.nocode.restapi.service.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.NoCodeHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Status changes (submit … enable) and batch updates of bills chosen by a filter, through the servlet. */
class BatchStatusServicesTest {

    private static final String FORM = "nctest_status";

    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at the end of the try
        // block so the host can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = NoCodeHost.start(port);
        // Each route in post() hangs under this form path; call() and the filter test cut or
        // replace its tail.
        base = "http://127.0.0.1:" + port + "/nocode/v2/app1/" + FORM;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** Two stored bills (status A, enabled) with a reason of their own, and one that the filter leaves out. */
    private static String twoBills() {
        // An 8-character random suffix keeps each call's bills apart from all other bills of the
        // form.
        String reason = "r" + UUID.randomUUID().toString().substring(0, 8);
        List<DynamicObject> bills = new ArrayList<>();
        // Two bills get the reason and the third gets the reason plus x, which an EQ filter on the
        // reason leaves out.
        for (String r : new String[]{reason, reason, reason + "x"}) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORM);
            bill.set("billno", UUID.randomUUID().toString());
            bill.set("billstatus", "A");
            bill.set("reason", r);
            bill.set("enable", "1");
            bill.set("remark", "old");
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        return reason;
    }

    private static JSONObject post(String router, String query, String body) throws Exception {
        // query is appended right after the router, so it must be empty or begin with a question
        // mark.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/" + router + query))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    private static String filter(String reason) {
        // Builds a URL-encoded filter of the form reason EQ '…'; the reason holds only letters and
        // hex digits, so it cannot break the quotes.
        return "?filter=" + URLEncoder.encode("reason EQ '" + reason + "'", StandardCharsets.UTF_8);
    }

    /** The values of a field on the bills with that reason. */
    private static List<String> values(String reason, String field) {
        // Rows come in no set order; callers compare lists whose values are all equal, so order
        // does not matter.
        List<String> values = new ArrayList<>();
        QueryServiceHelper.query(FORM, field, new QFilter[]{new QFilter("reason", "=", reason)})
                .forEach(r -> values.add(r.getString(field)));
        return values;
    }

    @Test
    void statusOperationsChangeTheChosenBills() throws Exception {
        String reason = twoBills();
        // Each step is an operation and the status both bills must have after it: A to B, B to C,
        // C to A, A to B, B to A.
        String[][] steps = {{"submit", "B"}, {"audit", "C"}, {"unaudit", "A"}, {"submit", "B"}, {"unsubmit", "A"}};
        for (String[] step : steps) {
            JSONObject answer = post(step[0], filter(reason), "{}");
            assertTrue(answer.getBooleanValue("status"), step[0] + ": " + answer);
            // Each step must count two successes, one per chosen bill.
            assertEquals(2, answer.getJSONObject("response").getJSONObject("data").getIntValue("successCount"), step[0]);
            assertEquals(List.of(step[1], step[1]), values(reason, "billstatus"), step[0]);
        }
        // The third bill, outside the filter, is still A after all five steps.
        assertEquals(List.of("A"), values(reason + "x", "billstatus"));
        // The answers to disable and enable are not checked; only the stored enable values are.
        post("disable", filter(reason), "{}");
        assertEquals(List.of("0", "0"), values(reason, "enable"));
        post("enable", filter(reason), "{}");
        assertEquals(List.of("1", "1"), values(reason, "enable"));
    }

    /** POST (or GET without a body) to a path under /nocode/v2. */
    private static JSONObject call(String path, String body) throws Exception {
        // Cuts base to the part before /app1/, which ends in /nocode/v2, and appends path, so path
        // must start with a slash.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base.substring(0, base.indexOf("/app1/")) + path));
        if (body != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return JSON.parseObject(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void statusOperationsOnAFormMadeFromASheetAnswerWithBillNumbers() throws Exception {
        // Creates a new app and takes its id from the first result.
        String app = call("/nocode/bos_devportal_bizapp", "{\"data\":[{\"name\":\"状态\",\"image\":\"a.png\"}]}")
                .getJSONObject("response").getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("id");
        // Creates a form from a sheet with one text field, goods, and takes the new form's number.
        String form = call("/" + app + "/common/excel/create/save", "{\"data\":[{\"appId\":\"" + app + "\",\"name\":\"单\","
                + "\"fileUrl\":\"a.xlsx\",\"sheetName\":\"Sheet1\",\"row\":1,\"col\":1,"
                + "\"fields\":[{\"id\":\"g1\",\"number\":\"goods\",\"name\":\"货品\",\"type\":\"nocodetextfield\"}]}]}")
                .getJSONObject("response").getJSONObject("data").getJSONArray("result").getJSONObject(0).getString("number");
        List<String> numbers = new ArrayList<>();
        call("/" + app + "/" + form, "{\"data\":[{\"goods\":\"笔\"},{\"goods\":\"纸\"}]}").getJSONObject("response")
                .getJSONObject("data").getJSONArray("result").forEach(r -> numbers.add(((JSONObject) r).getString("number")));
        // Both saved rows must have a bill number, and the two must differ, before any status step
        // runs.
        assertEquals(2, numbers.stream().filter(n -> n != null && !n.isEmpty()).distinct().count(), numbers.toString());

        String[][] steps = {{"submit", "B"}, {"unsubmit", "A"}, {"submit", "B"}, {"audit", "C"}, {"unaudit", "A"}};
        for (String[] step : steps) {
            // goods NQ '' picks both rows, as each has a goods value.
            JSONObject answer = call("/" + app + "/" + form + "/" + step[0] + "?filter=" + URLEncoder.encode("goods NQ ''", StandardCharsets.UTF_8), "{}");
            assertTrue(answer.getBooleanValue("status"), step[0] + ": " + answer);
            List<String> answered = new ArrayList<>();
            answer.getJSONObject("response").getJSONObject("data").getJSONArray("result")
                    .forEach(r -> answered.add(((JSONObject) r).getString("number")));
            // Each result carries a bill number, so the answered set must equal the saved set.
            assertEquals(new java.util.TreeSet<>(numbers), new java.util.TreeSet<>(answered), step[0]);
            // The new form holds only these two bills, so listing all its rows with
            // select=billstatus checks exactly them.
            JSONArray rows = call("/" + app + "/" + form + "?select=billstatus", null).getJSONObject("response").getJSONObject("data").getJSONArray("rows");
            assertEquals(List.of(step[1], step[1]), rows.stream().map(r -> ((JSONObject) r).getString("billstatus")).collect(Collectors.toList()), step[0]);
        }
    }

    @Test
    void auditOfBillsNotSubmittedFailsForEach() throws Exception {
        String reason = twoBills();
        // Audit from status A fails bill by bill rather than for the whole call: none succeed,
        // both fail, and the first error names audit.
        JSONObject data = post("audit", filter(reason), "{}").getJSONObject("response").getJSONObject("data");
        assertEquals(0, data.getIntValue("successCount"));
        assertEquals(2, data.getIntValue("failCount"));
        assertTrue(data.getJSONArray("result").getJSONObject(0).getString("errors").contains("不符合audit"));
        assertEquals(List.of("A", "A"), values(reason, "billstatus"));
    }

    @Test
    void anEmptyFilterIsRefused() throws Exception {
        // With no query string at all the call is refused with the empty-condition message instead
        // of touching every bill.
        JSONObject answer = post("submit", "", "{}");
        assertTrue(!answer.getBooleanValue("status") && answer.toString().contains("条件不能为空"), answer.toString());
    }

    @Test
    void batchUpdateSetsOneFieldOnTheChosenRows() throws Exception {
        String reason = twoBills();
        // For the batch route the filter travels in the body; the single field entry sets remark
        // to new.
        String body = "{\"operation\": \"edit\", \"filter\": \"reason EQ '" + reason + "'\", \"fields\": "
                + "[{\"field\": \"remark\", \"updateMode\": \"update\", \"value\": [{\"fieldValue\": \"new\"}]}]}";
        JSONObject answer = post("batch", "", body);
        assertTrue(answer.getBooleanValue("status"), answer.toString());
        assertEquals(List.of("new", "new"), values(reason, "remark"));
        // The bill outside the filter keeps old.
        assertEquals(List.of("old"), values(reason + "x", "remark"));
    }

    @Test
    void batchRunOfAMissingBizButtonIsRefused() throws Exception {
        String reason = twoBills();
        // An operation that matches no business button is refused with the no-longer-exists
        // message.
        JSONObject answer = post("batch", "", "{\"operation\": \"nobutton\", \"filter\": \"reason EQ '" + reason + "'\"}");
        assertTrue(answer.toString().contains("该业务操作已不存在"), answer.toString());
    }

    @Test
    void filterJsonBecomesQFiltersByName() throws Exception {
        String reason = twoBills();
        // The body is the argument list of getQFilters: the form id, then one condition, reason EQ
        // the reason.
        String args = "[\"" + FORM + "\", [{\"fieldName\": \"reason\", \"compareType\": \"EQ\", \"value\": [{\"fieldValue\": \""
                + reason + "\"}]}]]";
        // Replaces the form path with /msvc/NoCodeFilterService/getQFilters, calling the service
        // by name over HTTP.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base.replace("/v2/app1/" + FORM, "/msvc/NoCodeFilterService/getQFilters")))
                .POST(HttpRequest.BodyPublishers.ofString(args)).build();
        String answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        // Each returned object is rebuilt into a QFilter from property, cP and value; a missing
        // value key becomes a null value.
        QFilter[] filters = JSON.parseArray(answer).stream().map(f -> {
            JSONObject o = (JSONObject) f;
            return o.containsKey("value") ? new QFilter(o.getString("property"), o.getString("cP"), o.get("value"))
                    : new QFilter(o.getString("property"), o.getString("cP"), null);
        }).toArray(QFilter[]::new);
        // Two bills match, so the conversion kept the exact reason and left the third bill out.
        assertEquals(2, QueryServiceHelper.query(FORM, "id", filters).size(), answer);
    }
}
