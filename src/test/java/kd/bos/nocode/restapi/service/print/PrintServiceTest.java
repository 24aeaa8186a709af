/*
 * Starts the no-code host on a free port and prints bills of form nctest_print to PDF over HTTP.
 * Each test saves bills through the service helpers and posts their ids with a print-designer
 * template built as a JSON string. It then either downloads the returned PDF and checks its text
 * with PDFBox, or checks the error message. The template has four text blocks bound to header
 * fields and a grid bound to the entry rows. All tests share one server, which is stopped after
 * the last one.
 */
package kd.bos.nocode.restapi.service.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.NoCodeHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Printing saved bills with a print-designer template through POST /v2/{app}/{form}/print/exportPdf. */
class PrintServiceTest {

    private static final String FORM = "nctest_print";
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static Server server;
    private static String host;

    @BeforeAll
    static void start() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        int port;
        // Binding port 0 picks a free port. The socket is closed before the host starts so the
        // host can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = NoCodeHost.start(port);
        // host is the base for both the print call and the PDF download.
        host = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static Object saveBill(String name, String amount, String date, String[][] rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORM);
        bill.set("name", name);
        // Amounts are parsed from strings so their exact decimal digits reach the bill.
        bill.set("amount", new BigDecimal(amount));
        // Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss" form. The same moment goes into both
        // date fields, so the PDF shows one value in two formats.
        bill.set("orderdate", Timestamp.valueOf(date));
        bill.set("delivery", Timestamp.valueOf(date));
        for (String[] row : rows) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("product", row[0]);
            entry.set("price", new BigDecimal(row[1]));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The primary key is read after the save, and print sends it in pkIds.
        return bill.getPkValue();
    }

    /** 文本块：标题 + 绑定字段 */
    private static String textBlock(String title, String field) {
        // title and field are inserted without escaping, so neither may contain a quote or a
        // backslash. Ids are derived from the field key, so each field may be used only once per
        // template.
        return "{\"blockType\":\"Text\",\"size\":12,\"height\":8,"
                + "\"headText\":{\"id\":\"t_" + field + "\",\"type\":\"Text\",\"viewText\":\"" + title + "\",\"isTitle\":true},"
                + "\"bindControl\":{\"id\":\"c_" + field + "\",\"type\":\"Text\",\"bindField\":\"" + field + "\",\"size\":12}}";
    }

    private static String template(String formId) {
        // One style object is shared by the head texts and the bound controls.
        String prop = "{\"fontName\":\"SimSun\",\"fontSize\":10,\"foreColor\":\"#000\",\"backColor\":\"#fff\","
                + "\"horAlignment\":\"left\",\"verAlignment\":\"middle\",\"padding\":\"1 1 1 1\"}";
        // The header row prints two fixed titles, and the detail row, bound to product and price,
        // repeats for each entry. The two 95-wide columns fill the A4 width of 210 less two
        // margins of 10.
        String grid = "{\"blockType\":\"DataGrid\",\"size\":24,\"height\":30,"
                + "\"headText\":{\"id\":\"t_grid\",\"type\":\"Text\",\"viewText\":\"明细\",\"isTitle\":true},"
                + "\"bindControl\":{\"id\":\"g1\",\"type\":\"DataGrid\",\"bindField\":\"entryentity\",\"size\":24,\"height\":20,"
                + "\"rows\":[{\"id\":\"r1\",\"type\":\"DataRow\",\"rowType\":\"Header\",\"height\":8,\"cells\":["
                + "{\"id\":\"h1\",\"type\":\"DataCell\",\"viewText\":\"产品\",\"isTitle\":true},"
                + "{\"id\":\"h2\",\"type\":\"DataCell\",\"viewText\":\"单价\",\"isTitle\":true}]},"
                + "{\"id\":\"r2\",\"type\":\"DataRow\",\"rowType\":\"Detail\",\"height\":8,\"cells\":["
                + "{\"id\":\"d1\",\"type\":\"DataCell\",\"bindField\":\"product\"},"
                + "{\"id\":\"d2\",\"type\":\"DataCell\",\"bindField\":\"price\"}]}],"
                + "\"columns\":[{\"id\":\"col1\",\"type\":\"DataColumn\",\"columnWidth\":95},"
                + "{\"id\":\"col2\",\"type\":\"DataColumn\",\"columnWidth\":95}]}}";
        // formId is followed directly by a comma, which templateWithoutFormIdIsRejected relies on
        // to cut it out with a single replace.
        return "{\"printdesigner\":{\"id\":\"tpl1\",\"formId\":\"" + formId + "\","
                + "\"baseProperty\":{\"headTextProp\":" + prop + ",\"bindControlProp\":" + prop + ","
                + "\"rowMargin\":2,\"height\":8,\"titleMargin\":\"0 0 1 0\",\"imgMargin\":\"0 0 0 0\"},"
                + "\"paper\":{\"id\":\"paper\",\"type\":\"Paper\",\"paperType\":\"A4\",\"width\":210,\"height\":297,"
                + "\"marginTop\":10,\"marginBottom\":10,\"marginLeft\":10,\"marginRight\":10,\"language\":\"zh_CN\"},"
                + "\"pages\":[[" + textBlock("名称", "name") + "," + textBlock("金额", "amount") + ","
                + textBlock("日期", "orderdate") + "," + textBlock("交货", "delivery") + "," + grid + "]]}}";
    }

    private static JSONObject print(List<Object> pkIds, String tplJson) throws Exception {
        JSONObject body = new JSONObject();
        body.put("entityId", FORM);
        body.put("pkIds", pkIds);
        // The template is sent as a JSON string inside the body, not as a nested object.
        body.put("tplBeanJson", tplJson);
        HttpRequest request = HttpRequest.newBuilder(URI.create(host + "/nocode/v2/app1/" + FORM + "/print/exportPdf"))
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString())).header("Content-Type", "application/json").build();
        // The body is parsed whatever the HTTP status is, so error results are read the same way
        // as successes.
        return JSON.parseObject(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void printsTwoSavedBillsToOnePdf() throws Exception {
        Object first = saveBill("华为采购", "1234567.5", "2024-03-05 14:30:00", new String[][]{{"笔", "2.5"}, {"纸", "10"}});
        Object second = saveBill("Second Bill", "0.456", "2023-12-31 08:05:09", new String[][]{{"墨水", "7.125"}});
        JSONObject result = print(Arrays.asList(first, second), template(FORM));
        assertTrue(result.getBooleanValue("status"), result.toJSONString());
        // The PDF link sits under response.data.data.urlList.
        String url = result.getJSONObject("response").getJSONObject("data").getJSONObject("data").getJSONArray("urlList").getString(0);
        // Only the part of the returned URL from "/nocode/" onward is kept and appended to this
        // host's base.
        HttpResponse<byte[]> pdf = HTTP.send(HttpRequest.newBuilder(URI.create(host + url.substring(url.indexOf("/nocode/")))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, pdf.statusCode());
        String text;
        try (PDDocument doc = PDDocument.load(pdf.body())) {
            // Two bills produce two pages, one per bill.
            assertEquals(2, doc.getNumberOfPages());
            text = new PDFTextStripper().getText(doc);
        }
        // 千分位、两位小数；无代码日期按字段格式；普通日期按用户日期时间格式；分录每行一行
        for (String expected : new String[]{"名称", "华为采购", "1,234,567.50", "2024/03/05", "2024-03-05 14:30:00",
                "产品 | 单价", "笔 | 2.500", "纸 | 10.000", "Second Bill", "0.46", "2023/12/31", "2023-12-31 08:05:09", "墨水 | 7.125"}) {
            assertTrue(text.contains(expected), expected + " not in:\n" + text);
        }
    }

    @Test
    void printingAMissingBillGivesNotFound() throws Exception {
        // No bill with this id is saved, so the call fails with a not-found message.
        JSONObject result = print(Arrays.asList(987654321L), template(FORM));
        assertFalse(result.getBooleanValue("status"));
        assertTrue(result.getString("message").contains("不存在"), result.toJSONString());
    }

    @Test
    void templateWithoutFormIdIsRejected() throws Exception {
        // Only formId is removed from the template. The id 1 is never reached, because the missing
        // formId is reported first.
        JSONObject result = print(Arrays.asList(1L), template(FORM).replace("\"formId\":\"" + FORM + "\",", ""));
        assertFalse(result.getBooleanValue("status"));
        assertTrue(result.getString("message").startsWith("formId is not null"), result.toJSONString());
    }
}
