/*
 * Drives the import services directly, without HTTP, against a form created once per run that has
 * a required text field title and a decimal field qty and is listed in an app menu. Every call
 * goes through param, which shapes the request as the common router would. Each result is
 * serialised and reparsed with fastjson so that tests can read nested maps. Spreadsheets are built
 * in memory with POI and stored in the temp file cache, and the services receive the returned URL
 * as fileUrl. Imports run as tasks that importAndWait polls until progress reaches 100, and
 * savedTitles reads the table directly to check what was stored. All tests write to the same
 * table, so each one uses its own title prefix (a, b, c, d, f, e) and savedTitles filters by that
 * prefix.
 */
package kd.bos.nocode.restapi.service.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.TestForms;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.service.customimport.CustomImportServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/** Import from Excel and CSV: template, import with progress, custom import with a column mapping, Excel-create preview (through the classes the common router calls). */
class ImportServicesTest {

    /**
     * The first eight hex characters of a random UUID are appended to the app number and the form
     * key. Repeated runs against the same database then create fresh metadata and a fresh tk_
     * table instead of colliding.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    private static final String APP = "impapp" + RUN;
    /**
     * KEY serves as the form id, the entity id, the form number and the suffix of the table that
     * savedTitles queries.
     */
    private static final String KEY = "ncimp" + RUN;

    @BeforeAll
    static void database() throws Exception {
        // The script must exit with 0 before any metadata is saved, otherwise setup fails at once.
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        String id = KEY;
        FormMetadata form = TestForms.form(id, KEY, "导入表单", APP);
        NoCodeTextField title = TestForms.field(new NoCodeTextField(), "title");
        title.setName(new LocaleString("标题"));
        // Because title is mandatory, the downloaded template marks its column with a leading
        // asterisk, which downloadedTemplateNamesTheFormsFields asserts.
        title.setMustInput(true);
        NoCodeDecimalField qty = TestForms.field(new NoCodeDecimalField(), "qty");
        qty.setName(new LocaleString("数量"));
        EntityMetadata entity = TestForms.entity(id, KEY, APP, title, qty);
        MetadataDao.save(form, entity);
        AppMetadata app = new AppMetadata();
        app.setId(APP);
        app.setNumber(APP);
        AppMenuElement menu = new AppMenuElement();
        // The app menu refers to the form by the same id that the form and entity metadata were
        // saved under just above.
        menu.setFormId(id);
        app.getAppMenus().add(menu);
        AppMetaServiceHelper.save(app);
    }

    /** As the servlet builds it for /v2/{app}/common/{router} with a JSON body {data: …}. */
    private static <P extends RestApiParam<Map<String, Object>>> P param(P param, String router, Map<String, Object> data) {
        // formId is the literal "common" because these services are reached through the common
        // router. The real form key travels in the data map instead.
        param.setAppNumber(APP);
        param.setFormId("common");
        param.getRequest().setUrl("/v2/" + APP + "/common/" + router);
        param.getRequest().setFullRequestUrl("/v2/" + APP + "/common/" + router);
        param.getRequest().setHttpQueryString(new HashMap<>());
        // A save param gets the body wrapped as {data: …} and also a mutable one-element data
        // list. A query param gets the map itself as its request data.
        param.getRequest().setData(param instanceof RestApiSaveParam ? Map.of("data", data) : data);
        if (param instanceof RestApiSaveParam) {
            ((RestApiSaveParam) param).setDataList(new ArrayList<>(List.of(data)));
        }
        return param;
    }

    private static Map<String, Object> importCall(String action, Object... kv) {
        Map<String, Object> data = new HashMap<>();
        // kv alternates key and value, so the keys must be Strings. An odd count throws
        // ArrayIndexOutOfBoundsException at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            data.put((String) kv[i], kv[i + 1]);
        }
        // The action is carried only in the URL, as "import/<action>".
        RestApiServiceData<?> ret = new ImportDataServiceImpl().execute(param(new RestApiSaveParam(), "import/" + action, data));
        Map<String, Object> json = JSON.parseObject(JSON.toJSONString(ret));
        // The status is copied in under _status so callers can read it without relying on how the
        // bean's boolean property was serialised.
        json.put("_status", ret.isStatus());
        return json;
    }

    /** An xlsx uploaded to the temp file cache; rows of cells (null: none; a Float: shown as a fraction). */
    private static String upload(Object[][] rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = wb.createSheet("sheet1");
            // Both styles are created once per workbook and shared by every cell that needs them.
            CellStyle dateStyle = wb.createCellStyle();
            dateStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
            CellStyle fractionStyle = wb.createCellStyle();
            fractionStyle.setDataFormat(wb.createDataFormat().getFormat("# ?/?"));
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    Object v = rows[r][c];
                    // Float must be tested before Number because Float is itself a Number. For
                    // example, 1.5f is written as the double 1.5 with the "# ?/?" style, so it
                    // displays as a fraction rather than as a decimal.
                    if (v instanceof Float) {
                        Cell cell = row.createCell(c);
                        cell.setCellValue(((Float) v).doubleValue());
                        cell.setCellStyle(fractionStyle);
                    } else if (v instanceof Number) {
                        // Other numbers are stored as plain doubles with no style.
                        row.createCell(c).setCellValue(((Number) v).doubleValue());
                    } else if (v instanceof java.util.Date) {
                        Cell cell = row.createCell(c);
                        cell.setCellValue((java.util.Date) v);
                        cell.setCellStyle(dateStyle);
                    } else if (v != null) {
                        row.createCell(c).setCellValue(v.toString());
                    }
                }
            }
            wb.write(out);
            // The bytes are saved under the name data.xlsx, and the returned URL is what the
            // services read as fileUrl.
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl("data.xlsx", new ByteArrayInputStream(out.toByteArray()), 600);
        }
    }

    /** The import file as the import reads it: entity row, a blank-ish row, names, field keys, data. */
    private static Object[][] importRows(Object[]... data) {
        // The four fixed header rows come first, then the data rows. With three data rows, for
        // example, the array has seven rows and the data occupies indices 4 to 6.
        Object[][] rows = new Object[4 + data.length][];
        // The first row pairs a title with the form key after " # ".
        // importOfAnotherFormsFileIsRefused swaps in another key here.
        rows[0] = new Object[]{"导入表单 # " + KEY};
        rows[1] = new Object[]{"说明"};
        rows[2] = new Object[]{"标题", "数量"};
        // Row 3 holds the field keys, listed in the same column order as the names above them and
        // the data below.
        rows[3] = new Object[]{"title", "qty"};
        System.arraycopy(data, 0, rows, 4, data.length);
        return rows;
    }

    private static Map<String, Object> importAndWait(Object[][] rows) throws Exception {
        // Starting an import only returns a taskId under response.data. The rows are written by a
        // task that is then polled.
        Map<String, Object> ret = importCall("importdata", "fileUrl", upload(rows), "appId", APP, "formId", KEY);
        assertTrue((Boolean) ret.get("_status"), String.valueOf(ret));
        String taskId = (String) JSON.parseObject(JSON.toJSONString(ret.get("response"))).getJSONObject("data").get("taskId");
        // The loop polls up to 120 times with a 500 ms pause, about a minute in all, before
        // failing.
        for (int i = 0; i < 120; i++) {
            Map<String, Object> p = JSON.parseObject(JSON.toJSONString(importCall("poll", "taskId", taskId).get("response")))
                    .getJSONObject("data");
            // Progress must be the Integer 100. A Long or a string "100" would not match, and the
            // wait would run until it times out.
            if (Integer.valueOf(100).equals(p.get("progress"))) {
                return p;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("import did not finish");
    }

    private static List<String> savedTitles(String prefix) {
        // The LIKE prefix is passed as a bind parameter. A % or _ inside the prefix would still
        // act as a wildcard. Ordering by title makes list comparisons deterministic.
        return DB.query(DBRoute.meta, "select ftitle from tk_" + KEY + " where ftitle like ? order by ftitle", new Object[]{prefix + "%"}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }

    @Test
    void downloadedTemplateNamesTheFormsFields() throws Exception {
        Map<String, Object> ret = importCall("downloadTemplate", "formId", KEY);
        assertTrue((Boolean) ret.get("_status"), String.valueOf(ret));
        String url = JSON.parseObject(JSON.toJSONString(ret.get("response"))).getJSONObject("data").getString("templateUrl");
        // The attachment path is the part of the template URL after "path=", and it is read
        // through the attachment file service.
        String path = url.substring(url.indexOf("path=") + 5);
        List<String> header = new ArrayList<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            // Only the first row of the first sheet is read, as the list of header captions.
            wb.getSheetAt(0).getRow(0).forEach(c -> header.add(c.getStringCellValue()));
        }
        assertTrue(header.contains("*标题") && header.contains("数量"), header.toString());
    }

    @Test
    void importSavesTheRowsAndReportsABadRowByNumber() throws Exception {
        // The quantities 1, 2.5 and 3 are all numeric, so every row is saved and the polled status
        // is the string "1".
        Map<String, Object> ok = importAndWait(importRows(new Object[]{"a1", 1}, new Object[]{"a2", 2.5}, new Object[]{"a3", 3}));
        assertEquals("1", ok.get("status"), ok.toString());
        assertEquals(List.of("a1", "a2", "a3"), savedTitles("a"));

        // The text "abc" in the qty column fails that one row, while b1 and b3 are still saved.
        Map<String, Object> bad = importAndWait(importRows(new Object[]{"b1", 1}, new Object[]{"b2", "abc"}, new Object[]{"b3", 3}));
        assertEquals("导入成功，共新增2条记录，有1条错误记录", bad.get("message"));
        assertEquals(List.of("b1", "b3"), savedTitles("b"));
        // The import log marked as failed records each bad row under rowNum.
        DynamicObject log = BusinessDataServiceHelper.loadSingle("bos_importlog",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("failed", "=", 1)});
        // 第 6 行（从 0 起第 5 行）的数量不是数字
        assertTrue(log.getString("info").contains("\"rowNum\":5"), log.getString("info"));
        // stripTrailingZeros is applied because BigDecimal.equals compares scale, and the column
        // may return 2.5 with extra zeros.
        assertEquals(new BigDecimal("2.5"), DB.query(DBRoute.meta, "select fqty from tk_" + KEY + " where ftitle = 'a2'",
                new Object[0], rs -> rs.next() ? rs.getBigDecimal(1).stripTrailingZeros() : null));
    }

    @Test
    void importOfAnotherFormsFileIsRefused() throws Exception {
        Object[][] rows = importRows(new Object[]{"x", 1});
        // Replacing the first row with another form's key makes the import refuse the file at
        // once, before any task starts.
        rows[0] = new Object[]{"别的表单 # otherform"};
        Map<String, Object> ret = importCall("importdata", "fileUrl", upload(rows), "appId", APP, "formId", KEY);
        assertFalse((Boolean) ret.get("_status"));
        assertTrue(String.valueOf(ret.get("message")).startsWith("数据模板格式错误"), String.valueOf(ret));
    }

    private static JSONObject customCall(String action, Map<String, Object> data) {
        RestApiServiceData<?> ret = new CustomImportServiceImpl().execute(param(new RestApiSaveParam(), "customimport/" + action, data));
        // Every custom-import step is expected to succeed. The helper returns response.data for
        // the caller to inspect.
        assertTrue(ret.isStatus(), ret.getMessage());
        return JSON.parseObject(JSON.toJSONString(ret.getResponse())).getJSONObject("data");
    }

    /** Preview with a mapping (column 0 → qty, column 1 → title), then import. */
    private static void customImport(String url, String fileType, String first, String second) {
        // The same parameters drive the preview and then the import. With isUpdate false, both
        // data rows count as new and none as replaced.
        Map<String, Object> data = customParams(url, fileType);
        assertEquals("新增2条数据，替换0条数据；", customCall("impreview", data).getString("promptMessage"));
        assertEquals("成功导入2条记录", customCall("dataimport", data).getString("message"));
        // Both titles share their first letter, which becomes the prefix that savedTitles filters
        // on.
        assertEquals(List.of(first, second), savedTitles(first.substring(0, 1)));
    }

    private static Map<String, Object> customParams(String url, String fileType) {
        Map<String, Object> data = new HashMap<>();
        data.put("fileUrl", url);
        data.put("fileType", fileType);
        data.put("sheetName", "sheet1");
        data.put("formId", KEY);
        data.put("appId", APP);
        data.put("row", 1);
        data.put("col", 1);
        data.put("pageSize", 10);
        data.put("pageNo", 1);
        data.put("isNeedMsg", true);
        data.put("isUpdate", false);
        // With isUpdate false and an empty updateCond, no existing row is matched for replacement.
        data.put("updateCond", "[]");
        // config maps each field key to a zero-based column: qty reads column 0 and title reads
        // column 1, the reverse of the form's own field order.
        data.put("config", "{\"qty\":{\"seq\":\"0\"},\"title\":{\"seq\":\"1\"}}");
        return data;
    }

    @Test
    void customImportFromExcelAndCsvWithAColumnMapping() throws Exception {
        // The header row is followed by an integer quantity and a decimal one.
        customImport(upload(new Object[][]{{"数量", "名称"}, {7, "c1"}, {8.5, "c2"}}), "xlsx", "c1", "c2");
        // The CSV text is encoded as GBK bytes and uses the same two columns and mapping as the
        // Excel file.
        String csv = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("data.csv",
                new ByteArrayInputStream("数量,名称\n9,d1\n10,d2\n".getBytes("GBK")), 600);
        customImport(csv, "csv", "d1", "d2");
        assertEquals(new BigDecimal("8.5"), DB.query(DBRoute.meta, "select fqty from tk_" + KEY + " where ftitle = 'c2'",
                new Object[0], rs -> rs.next() ? rs.getBigDecimal(1).stripTrailingZeros() : null));
        // 分数格式显示为 1 1/2 的数字存为 1.5
        customImport(upload(new Object[][]{{"数量", "名称"}, {1.5f, "f1"}, {2, "f2"}}), "xlsx", "f1", "f2");
        assertEquals(new BigDecimal("1.5"), DB.query(DBRoute.meta, "select fqty from tk_" + KEY + " where ftitle = 'f1'",
                new Object[0], rs -> rs.next() ? rs.getBigDecimal(1).stripTrailingZeros() : null));
    }

    @Test
    void customImportPreviewNamesTheRowsInError() throws Exception {
        // e2 and e3 put text in the qty column. They sit at zero-based sheet rows 2 and 3, which
        // the preview reports as the range 2~3.
        String url = upload(new Object[][]{{"数量", "名称"}, {1, "e1"}, {"abc", "e2"}, {"x", "e3"}});
        JSONObject preview = customCall("impreview", customParams(url, "xlsx"));
        assertEquals("新增1条数据，替换0条数据；\n存在2条错误数据，错误行号分别是：2~3", preview.getString("promptMessage"));
        assertTrue(preview.getBooleanValue("importDataError"));
        // 导入时好的行保存，坏的行报告
        JSONObject imported = customCall("dataimport", customParams(url, "xlsx"));
        assertEquals("成功导入1条记录，\n存在2条错误记录导入失败", imported.getString("message"));
        // Failed rows are listed in a separate report whose URL comes back with the result.
        assertNotNull(imported.getString("errorReportUrl"));
        assertEquals(List.of("e1"), savedTitles("e"));
    }

    @Test
    void excelCreatePreviewProposesFieldTypes() throws Exception {
        // One data row holds text, a decimal and a date cell, and each should suggest a different
        // field type.
        String url = upload(new Object[][]{{"名称", "数量", "日期"}, {"苹果", 12.5, new java.util.Date()}});
        Map<String, Object> data = new HashMap<>();
        data.put("fileUrl", url);
        data.put("appId", APP);
        data.put("sheetName", "sheet1");
        // A query param is used here, so the data map itself becomes the request data instead of
        // being wrapped under "data".
        RestApiServiceData<?> ret = new ExcelCreatePreviewApiServiceImpl().execute(param(new RestApiQueryParam(), "excel/create/preview", data));
        assertTrue(ret.isStatus(), ret.getMessage());
        Map<String, Object> sheet = JSON.parseObject(JSON.toJSONString(ret.getResponse())).getJSONObject("data")
                .getJSONArray("rows").getJSONObject(0).getJSONArray("sheetData").getJSONObject(0);
        Map<String, String> types = new HashMap<>();
        sheet.get("headRows").toString();
        // Each head row carries a column name and a proposed field type, collected into a map from
        // name to type for a single comparison.
        JSON.parseArray(JSON.toJSONString(sheet.get("headRows"))).forEach(o -> {
            Map<?, ?> h = (Map<?, ?>) o;
            types.put((String) h.get("name"), (String) h.get("type"));
        });
        assertEquals(Map.of("名称", "nocodetextfield", "数量", "nocodedecimalfield", "日期", "nocodedatefield"), types);
    }
}
