/*
 * Tests for one form's list features against a database that a setup script starts, with four
 * seeded rows that every test reads. The features are saved filter configs, list schemas and their
 * filter rows, stat configs, list config, field statistics, stat cards, fuzzy search, formula
 * filters and Excel export. The setup method must finish first, because all counts and sums below
 * come from exactly those four rows. The `param` helper builds each service request. `stat`,
 * `rows`, `groups` and `value` unwrap the statistics response, and `billNos` turns a filter into a
 * sorted set of bill numbers so results can be compared regardless of query order.
 */
package kd.bos.nocode.restapi.service.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.statistics.FieldStatisticsService;
import kd.bos.nocode.restapi.service.sys.common.ListConfigQueryImpl;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.ExportHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.FormulaFilterUtils;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.restapi.vo.ExportConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Lists, filters and field statistics over the rows of one form (nctest_stat). */
class ListFilterStatServicesTest {

    private static final String APP = "statapp";
    /**
     * The form under test; its table t_nctest_stat is emptied and refilled once before the tests.
     */
    private static final String FORM = "nctest_stat";

    @BeforeAll
    static void rows() throws Exception {
        // The script must exit with 0, so a failed database start stops the run here instead of
        // surfacing later as confusing query errors.
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        BusinessDataServiceHelper.newDynamicObject(FORM);
        BusinessDataServiceHelper.newDynamicObject("bos_nocode_statconfig");
        // Clearing the table first makes the seeded four rows the only data, which the exact
        // counts (high 3, low 1) and sums (60.75) depend on.
        DB.execute(DBRoute.of("sys"), "delete from t_nctest_stat", new Object[0]);
        // Removes earlier stat configs for this form, so the stat config test can expect a single
        // entry after its two saves.
        DB.execute(DBRoute.of("sys"), "delete from t_nocode_statconfig where fformid = ?", new Object[]{FORM});
        // Seed data: S1 and S2 both contain the text 苹果 (S1 in the title, S2 in the note), S3 has
        // a null note and S4 an empty one, S4 has no amount, and only S1 and S3 have a customer.
        SaveServiceHelper.save(new DynamicObject[]{
                row("S1", "苹果手机", "红色", "10.50", "high", 5001L),
                row("S2", "香蕉", "苹果味", "20.0000000000", "low", null),
                row("S3", "橙子", null, "30.25", "high", 5002L),
                row("S4", "葡萄", "", null, "high", null)});
    }

    /**
     * Builds one unsaved row; the caller saves all rows together.
     */
    private static DynamicObject row(String no, String title, String note, String amount, String level, Long customer) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(FORM);
        obj.set("billno", no);
        obj.set("title", title);
        obj.set("note", note);
        // BigDecimal(String) keeps the written scale, so S2's amount is stored with ten decimals,
        // which the export test relies on.
        obj.set("amount", amount == null ? null : new BigDecimal(amount));
        obj.set("level", level);
        // A null customer leaves the field unset; otherwise the customer is loaded by id from
        // nctest_customer.
        if (customer != null) {
            obj.set("customer", BusinessDataServiceHelper.loadSingle(customer, "nctest_customer"));
        }
        return obj;
    }

    /** A param as the servlet builds it for /v2/{app}/{form}?{query} with a JSON body. */
    @SuppressWarnings("unchecked")
    private static <P extends RestApiParam<Map<String, Object>>> P param(P param, String form, String body, String... query) {
        // The query varargs are read in key, value pairs, so callers must pass an even count or
        // query[i + 1] runs past the end; a repeated key keeps its last value.
        Map<String, String> q = new HashMap<>();
        for (int i = 0; i < query.length; i += 2) {
            q.put(query[i], query[i + 1]);
        }
        param.setAppNumber(APP);
        param.setFormId(form);
        param.getRequest().setUrl("/v2/" + APP + "/" + form);
        param.getRequest().setFullRequestUrl("/v2/" + APP + "/" + form);
        param.getRequest().setFormId(form);
        // The "filter" query value, or null when absent, is also copied into the request's own
        // filter field.
        param.getRequest().setFilter(q.get("filter"));
        param.getRequest().setHttpQueryString(q);
        // A null body gives an empty mutable map; otherwise fastjson parses the body into a map.
        Map<String, Object> data = body == null ? new HashMap<>() : JSON.parseObject(body);
        param.getRequest().setData(data);
        // Save params also need the "data" array as their row list; with no "data" key the list is
        // empty.
        if (param instanceof RestApiSaveParam) {
            ((RestApiSaveParam) param).setDataList(new ArrayList<>((List<Map<String, Object>>) data.getOrDefault("data", List.of())));
        }
        return param;
    }

    /**
     * Fails the test with the service's message when the status is false, then returns the result
     * rows.
     */
    private static List<Map<String, Object>> rows(RestApiServiceData<RestApiQueryResult> data) {
        assertTrue(data.isStatus(), data.getMessage());
        return data.getResponse().getData().getRows();
    }

    /**
     * Prepends the "stat" key to the query pairs, e.g. stat("level", "search", "苹果") sends
     * stat=level and search=苹果, and returns the "details" map of the first row.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> stat(String field, String... query) {
        String[] q = new String[query.length + 2];
        q[0] = "stat";
        q[1] = field;
        System.arraycopy(query, 0, q, 2, query.length);
        return (Map<String, Object>) rows(new FieldStatisticsService().handle(param(new RestApiQueryParam(), FORM, null, q)).getValue())
                .get(0).get("details");
    }

    /**
     * Maps each group's fieldValue to its count; Collectors.toMap throws if two groups share a
     * fieldValue.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Integer> groups(Map<String, Object> details) {
        return ((List<Map<String, Object>>) details.get("group")).stream().collect(Collectors.toMap(
                g -> (String) g.get("fieldValue"), g -> (Integer) ((Map<String, Object>) g.get("value")).get("count")));
    }

    /**
     * String.valueOf turns a missing value into "null", so a missing key fails the comparison
     * instead of throwing.
     */
    @SuppressWarnings("unchecked")
    private static String value(Map<String, Object> details, String key) {
        return String.valueOf(((Map<String, Object>) details.get(key)).get("value"));
    }

    /**
     * A TreeSet makes the comparison independent of the order the query returns rows.
     */
    private static Set<String> billNos(QFilter[] filters) {
        return QueryServiceHelper.query(FORM, "billno", filters).stream().map(r -> r.getString("billno")).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    @SuppressWarnings("unchecked")
    void filterConfigIsSavedReadAndDeleted() {
        // Of the high rows S1 (10.50), S3 (30.25) and S4 (no amount), only S3 passes the amount
        // condition with value 15, so S3 is the expected result below.
        String rows = "[{\"fieldName\":\"level\",\"compareType\":\"EQ\",\"value\":[{\"fieldValue\":\"high\"}]},"
                + "{\"fieldName\":\"amount\",\"compareType\":\"BT\",\"value\":[{\"fieldValue\":\"15\"}]}]";
        // save: the filter rows become the list's filter string
        RestApiServiceData<RestApiSaveResult> saved = new SysFilterConfigServiceImpl().handle(param(new RestApiSaveParam(), "bos_nocode_filterconfig",
                "{\"data\":[{\"appid\":\"" + APP + "\",\"formid\":\"" + FORM + "\",\"filterrows\":" + rows + "}]}", "appid", APP, "formid", FORM));
        assertTrue(saved.isStatus(), saved.getMessage());
        // The built filter string comes back in the save result's extra map under "filters".
        String filter = ((List<String>) saved.getResponse().getData().getExtra().get("filters")).get(0);
        assertEquals(Set.of("S3"), billNos(FilterUtil.getQFilters(FORM, filter)));
        // a text value holding a quote is compared as it is, not dropped
        List<Map<String, Object>> quoted = List.of(Map.of("fieldName", "title", "compareType", "EQ", "value", List.of(Map.of("fieldValue", "it's"))));
        // If the quoted condition were dropped, the filter would match all four rows; an empty set
        // shows it was applied.
        assertEquals(Set.of(), billNos(FilterUtil.getQFilters(FORM, ListFilterConfigUtils.buildFilter(new ArrayList<>(quoted), FORM))));

        // read: the form's filter columns with their compare types and combo items
        Map<String, Object> config = rows(new SysFilterConfigServiceImpl().handle(param(new RestApiQueryParam(), "bos_nocode_filterconfig", null,
                "appid", APP, "formid", FORM))).get(0);
        // Columns are keyed by fieldName, so a repeated field name would make toMap throw.
        Map<String, Map<String, Object>> columns = ((List<Map<String, Object>>) config.get("listFilterConfig")).stream()
                .collect(Collectors.toMap(c -> (String) c.get("fieldName"), c -> c));
        assertTrue(columns.keySet().containsAll(Set.of("title", "amount", "level")));
        // Expects the combo items in the order high, low.
        assertEquals(List.of("high", "low"), ((List<Map<String, Object>>) columns.get("level").get("items")).stream().map(i -> i.get("value")).collect(Collectors.toList()));

        // a list schema keeps filter rows; deleting it drops them
        ListSchemaService schemas = ListSchemaService.create();
        // A second schema is added so the filter rows are checked on a schema other than the
        // first.
        schemas.add(Map.of("formId", FORM, "name", "全部"));
        DynamicObject schema = schemas.add(Map.of("formId", FORM, "name", "高级别"));
        long schemaId = schema.getLong("id");
        schema.set("filterRows", rows);
        SaveServiceHelper.save(new DynamicObject[]{schema});
        // The two stored filter rows match the two conditions in rows, and they select S3, as the
        // saved filter config did.
        assertEquals(2, schemas.getFilterRows(schemaId).size());
        assertEquals(Set.of("S3"), billNos(schemas.getSchemaFilters(schemaId)));
        schemas.delete(schemaId);
        assertFalse(schemas.getSchemaDetails(schemaId).isPresent());
    }

    @Test
    void listStatConfigIsSavedReadAndValidated() {
        // Saves a sum config and then a max config for the same form with env=design.
        ListStatConfigServiceImpl service = new ListStatConfigServiceImpl();
        String sum = "{\"data\":[{\"appid\":\"" + APP + "\",\"formid\":\"" + FORM + "\",\"statinfo\":[{\"fieldName\":\"amount\",\"rptType\":\"sum\",\"panelType\":\"DECIMAL\"}]}]}";
        assertTrue(service.handle(param(new RestApiSaveParam(), "bos_nocode_statconfig", sum, "env", "design")).isStatus());
        String max = sum.replace("\"sum\"", "\"max\"");
        assertTrue(service.handle(param(new RestApiSaveParam(), "bos_nocode_statconfig", max, "env", "design")).isStatus());

        List<Map<String, Object>> stats = rows(service.handle(param(new RestApiQueryParam(), "bos_nocode_statconfig", null,
                "appid", APP, "formid", FORM, "env", "design")));
        // The read returns one entry whose value 30.25 is the max, not the sum 60.75, so the
        // second save replaced the first.
        assertEquals(1, stats.size());
        assertEquals("30.25", value(stats.get(0), "details"));

        // Without the env query key, the query throws IllegalStateException with this exact
        // message.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> service.handle(param(new RestApiQueryParam(),
                "bos_nocode_statconfig", null, "appid", APP, "formid", FORM)));
        assertEquals("env不能为空", e.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void listConfigIsRead() {
        // The form id passed to the param is "common"; the target form is chosen by the formid
        // query key.
        Map<String, Object> config = rows(new ListConfigQueryImpl().execute(param(new RestApiQueryParam(), "common", null,
                "appid", APP, "formid", FORM))).get(0);
        List<Object> items = ((List<Map<String, Object>>) config.get("listItemConfig")).stream().map(i -> i.get("number")).collect(Collectors.toList());
        assertTrue(items.containsAll(List.of("title", "amount", "level")), items.toString());
        assertFalse(((List<Object>) config.get("listFilterConfig")).isEmpty());
    }

    @Test
    void fieldStatisticsMatchTheRows() {
        // Sum 60.75 = 10.50 + 20 + 30.25, and the average 20.25 = 60.75 / 3, so S4's null amount
        // is left out of the count.
        Map<String, Object> amount = stat("amount");
        assertEquals("60.75", value(amount, "sum"));
        assertEquals("20.25", value(amount, "avg"));
        assertEquals("30.25", value(amount, "max"));
        assertEquals("10.50", value(amount, "min"));

        Map<String, Object> level = stat("level");
        assertEquals(Map.of("high", 3, "low", 1), groups(level));
        // The summary counts two distinct values over four rows.
        assertEquals("2 项 4 条", value(level, "summary"));

        Map<String, Object> customer = stat("customer");
        // S1 and S3 have a customer and fall in FILLED; S2 and S4 fall in the empty-string group.
        assertEquals(Map.of("FILLED", 2, "", 2), groups(customer));
    }

    @Test
    void statCardsOfTheActiveViewAreListed() {
        // The card is tied to the current user's active schema, whose id is sent as a string in
        // schemaIds.
        long schemaId = ListSchemaService.create().getActiveSchemaId(RequestContext.get().getCurrUserId(), FORM);
        RestApiServiceData<RestApiSaveResult> saved = new StatCardApiServiceImpl().handle(param(new RestApiSaveParam(), "bos_nocode_stat_card",
                "{\"data\":[{\"formId\":\"" + FORM + "\",\"appId\":\"" + APP + "\",\"title\":\"金额汇总\",\"qingCardParams\":{},"
                        + "\"schemaIds\":[\"" + schemaId + "\"]}]}"));
        assertTrue(saved.isStatus(), saved.getMessage());
        String cardId = saved.getResponse().getData().getResult().get(0).getId();
        List<Map<String, Object>> cards = rows(new StatCardApiServiceImpl().handle(param(new RestApiQueryParam(), "bos_nocode_stat_card", null, "formId", FORM)));
        // Other cards may exist for the form, so the test only checks that the new card's id and
        // title are in the list.
        assertTrue(cards.stream().anyMatch(c -> cardId.equals(c.get("cardId")) && "金额汇总".equals(c.get("title"))), cards.toString());
    }

    @Test
    void fuzzySearchFindsOnlyMatchingRows() {
        // 苹果 matches S1 by title and S2 by note, so the search covers more than one field.
        assertEquals(Set.of("S1", "S2"), billNos(FilterUtil.getQFilters(FORM, null, "苹果")));
        // the statistics of a searched list count the found rows only
        assertEquals(Map.of("high", 1, "low", 1), groups(stat("level", "search", "苹果")));
        assertEquals(Set.of(), billNos(FilterUtil.getQFilters(FORM, null, "西瓜")));
    }

    @Test
    void formulaFilterIsBuiltForTheFormulaEngine() {
        // conditions of a default-value formula: texts quoted, numbers bare, "in" as a list
        List<Map<String, Object>> rows = List.of(
                Map.of("fieldName", "level", "compareType", "EQ", "value", List.of(Map.of("fieldValue", "high"))),
                Map.of("fieldName", "amount", "compareType", "LT", "value", List.of(Map.of("fieldValue", "20"))),
                Map.of("fieldName", "title", "compareType", "IN", "value", List.of(Map.of("fieldValue", "香蕉"), Map.of("fieldValue", "葡萄"))),
                Map.of("fieldName", "nosuchfield", "compareType", "EQ", "value", List.of(Map.of("fieldValue", "x"))));
        // The condition on an unknown field is left out, and the three others are joined with AND
        // in their given order.
        assertEquals("(level = ('high')) AND (amount < (20)) AND (title in ('香蕉','葡萄'))",
                FormulaFilterUtils.buildFilter(new ArrayList<>(rows), FORM));
    }

    @Test
    void unknownCompareTypeBuildsNoFilter() {
        List<Map<String, Object>> rows = List.of(Map.of("fieldName", "level", "compareType", "XX", "value", List.of(Map.of("fieldValue", "high"))));
        // A compare type the builder does not know yields an empty string, not an exception.
        assertEquals("", FormulaFilterUtils.buildFilter(new ArrayList<>(rows), FORM));
    }

    @Test
    void listRowsAreExportedToAnExcelFile() throws Exception {
        ExportConfig config = new ExportConfig(EntityMetadataCache.getDataEntityType(FORM), FORM);
        // Columns come out in this order: billno in cell 0, title 1, amount 2, customer 3.
        config.setColSeq(List.of("billno", "title", "amount", "customer"));
        ExportHelper exporter = new ExportHelper();
        // The data set is ordered by billno, so sheet row r holds bill Sr.
        exporter.setDataSetBuilder(() -> QueryServiceHelper.queryDataSet("export", FORM, "id,billno", null, "billno"));
        String taskId = exporter.submit(config);
        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskId, "bos_nocode_export_record");
        // Polls about every 100 ms for up to 100 tries while the status stays 1; status 2 is
        // expected afterwards, with the record's extra text as the failure message.
        for (int i = 0; i < 100 && record.getInt("status") == 1; i++) {
            Thread.sleep(100);
            record = BusinessDataServiceHelper.loadSingle(taskId, "bos_nocode_export_record");
        }
        assertEquals(2, record.getInt("status"), record.getString("extra"));
        // The urls field is a JSON array, and the first address is read back through the
        // attachment file service.
        String url = JSON.parseArray(record.getString("urls"), String.class).get(0);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url); Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("标题", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals(List.of("苹果手机", "香蕉", "橙子", "葡萄"), List.of(1, 2, 3, 4).stream()
                    .map(r -> sheet.getRow(r).getCell(1).getStringCellValue()).collect(Collectors.toList()));
            // 数字按字段的小数位数（库中的列可能有十位）
            assertEquals("20.00", sheet.getRow(2).getCell(2).getStringCellValue());
            // 基础资料按显示文本，不是对象的转储
            assertEquals("5001", sheet.getRow(1).getCell(3).getStringCellValue());
        }
    }
}
