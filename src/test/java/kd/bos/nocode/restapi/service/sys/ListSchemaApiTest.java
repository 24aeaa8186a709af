/*
 * Integration tests of REST services for list schemas, card schemas and list export, run against a
 * local PostgreSQL. save() fills a RestApiSaveParam with a route URL and one data row, and the
 * route is what differs between calls to the same service. read() queries the list schemas of
 * nctest_status. The export test submits a task, polls its record until status 2, and opens the
 * produced workbook from the attachment file service. It then checks that the download is refused
 * for another user and for a changed status.
 */
package kd.bos.nocode.restapi.service.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import java.io.InputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.service.sys.common.ListExportServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;

/** List schemas (views) of a form through ListSchemaApiServiceImpl, and a list exported to xlsx through ListExportServiceImpl. */
class ListSchemaApiTest {

    private static final String FORM = "nctest_status";

    @BeforeAll
    static void database() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
    }

    /**
     * Every param gets the form id bos_nocode_list_schema, even one sent to the export or card
     * services; the item becomes the only row of the data list.
     */
    private static <P extends RestApiSaveParam> P save(P param, String url, Map<String, Object> item) {
        param.setFormId("bos_nocode_list_schema");
        param.getRequest().setUrl(url);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(item);
        param.setDataList(rows);
        return param;
    }

    /**
     * Passes the form through the formId query parameter and returns the result rows.
     */
    private static List<Map<String, Object>> read() {
        RestApiQueryParam param = new RestApiQueryParam();
        param.getRequest().setUrl("/v2/nocode/bos_nocode_list_schema");
        Map<String, String> q = new HashMap<>();
        q.put("formId", FORM);
        param.getRequest().setHttpQueryString(q);
        RestApiServiceData<RestApiQueryResult> data = new ListSchemaApiServiceImpl().handle(param);
        return data.getResponse().getData().getRows();
    }

    @Test
    void savedSchemasAreReadInTheirSortedOrder() {
        // A random suffix keeps names distinct, since schemas saved by earlier runs stay in the
        // table.
        String name = "v" + UUID.randomUUID().toString().substring(0, 6);
        List<String> ids = new ArrayList<>();
        for (String n : new String[]{name + "1", name + "2"}) {
            Map<String, Object> item = new HashMap<>();
            item.put("formId", FORM);
            item.put("name", n);
            RestApiServiceData<RestApiSaveResult> saved = new ListSchemaApiServiceImpl()
                    .handle(save(new RestApiSaveParam(), "/v2/nocode/bos_nocode_list_schema", item));
            RestApiSaveItemData row = saved.getResponse().getData().getResult().get(0);
            // The save result row must report a successful bill status.
            assertTrue(row.isBillStatus());
            ids.add(row.getId());
        }
        List<String> order = new ArrayList<>();
        read().forEach(r -> order.add(String.valueOf(r.get("id"))));
        // Uses containsAll rather than equality, because schemas from earlier runs of this form
        // are listed too.
        assertTrue(order.containsAll(ids), order.toString());

        // the later one first
        List<String> sorted = new ArrayList<>(order);
        // Moves the second id to the front of the full current id list, keeps the other ids in
        // order, and sends the list to the sort route.
        sorted.remove(ids.get(1));
        sorted.add(0, ids.get(1));
        Map<String, Object> sort = new HashMap<>();
        sort.put("formId", FORM);
        sort.put("schemaIds", sorted);
        assertTrue(new ListSchemaApiServiceImpl().handle(save(new RestApiSaveParam(), "/v2/nocode/bos_nocode_list_schema/sort", sort)).isStatus());
        Map<String, Integer> index = new HashMap<>();
        read().forEach(r -> index.put(String.valueOf(r.get("id")), (Integer) r.get("index")));
        // After sorting, the second schema's index must be lower than the first schema's index.
        assertTrue(index.get(ids.get(1)) < index.get(ids.get(0)), index.toString());
    }

    @Test
    void aFilteredListIsExportedWithItsHeaderAndRows() throws Exception {
        // The random reason isolates this run's bills in the export filter.
        String reason = "x" + UUID.randomUUID().toString().substring(0, 6);
        List<DynamicObject> bills = new ArrayList<>();
        // The bills are saved in the order B2, B1, B3, and B3 gets a different reason, so the
        // filter excludes it.
        for (String no : new String[]{"B2", "B1", "B3"}) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORM);
            bill.set("billno", reason + no);
            bill.set("reason", no.equals("B3") ? reason + "other" : reason);
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        Map<String, Object> item = new HashMap<>();
        item.put("formid", FORM);
        item.put("selects", "billno,reason");
        // order_by billno is what puts B1 before B2 in the sheet.
        item.put("order_by", "billno");
        RestApiSaveParam param = save(new RestApiSaveParam(), "/v2/nocode/bos_nocode_list/export", item);
        // The filter goes on the request in the same text syntax used for list filters.
        param.getRequest().setFilter("reason EQ '" + reason + "'");
        RestApiServiceData<?> submitted = new ListExportServiceImpl().execute(param);
        assertTrue(submitted.isStatus(), String.valueOf(submitted.getMessage()));
        // taskId in the single-row result is the id of the bos_nocode_export_record row.
        String taskId = (String) ((kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult) submitted.getResponse().getData())
                .getRow().get("taskId");
        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskId, "bos_nocode_export_record");
        // Polls up to 100 times at 100 ms, about ten seconds, until status is 2; the loop ends
        // without failing on timeout, so the reads below fail instead.
        for (int i = 0; i < 100 && record.getInt("status") != 2; i++) {
            Thread.sleep(100);
            record = BusinessDataServiceHelper.loadSingle(taskId, "bos_nocode_export_record");
        }
        // urls is a JSON array of file addresses, and the first address holds the workbook.
        String url = JSON.parseArray(record.getString("urls"), String.class).get(0);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url); Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            // The header row holds the fields' display names, not their keys.
            assertEquals(List.of("单据编号", "事由"), List.of(sheet.getRow(0).getCell(0).getStringCellValue(),
                    sheet.getRow(0).getCell(1).getStringCellValue()));
            assertEquals(List.of(reason + "B1", reason + "B2"), List.of(sheet.getRow(1).getCell(0).getStringCellValue(),
                    sheet.getRow(2).getCell(0).getStringCellValue()));
            // The header plus two data rows: B3 is not exported.
            assertEquals(3, sheet.getPhysicalNumberOfRows());
        }
        // the download gives the file's address; a task that did not finish is refused with its status
        Map<String, Object> task = new HashMap<>();
        task.put("taskId", taskId);
        assertTrue(new ListExportServiceImpl().execute(save(new RestApiSaveParam(), "/v2/nocode/bos_nocode_list/export/download", task)).isStatus());
        // another user's download of it is refused as unknown
        long me = RequestContext.get().getCurrUserId();
        // Switches to another user id; the finally block restores the original user for later
        // tests.
        RequestContext.get().setCurrUserId(me + 1);
        try {
            RestApiException other = assertThrows(RestApiException.class,
                    () -> new ListExportServiceImpl().execute(save(new RestApiSaveParam(), "/v2/nocode/bos_nocode_list/export/download", task)));
            assertEquals("unknown task", other.getMessage());
        } finally {
            RequestContext.get().setCurrUserId(me);
        }
        // Writing a status other than 2 makes the download refuse the task with a message that
        // quotes the status.
        record.set("status", 4);
        SaveServiceHelper.save(new DynamicObject[]{record});
        RestApiException failed = assertThrows(RestApiException.class,
                () -> new ListExportServiceImpl().execute(save(new RestApiSaveParam(), "/v2/nocode/bos_nocode_list/export/download", task)));
        assertEquals("invalid task status:4", failed.getMessage());
    }

    @Test
    void aSavedCardSchemaIsReadBackActiveOrNot() {
        String name = "c" + UUID.randomUUID().toString().substring(0, 6);
        Map<String, Object> item = new HashMap<>();
        item.put("name", name);
        RestApiServiceData<RestApiSaveResult> saved = new CardSchemaApiServiceImpl()
                .handle(save(new RestApiSaveParam(), "/v2/nocode/bos_nocode_card_schema", item));
        String id = saved.getResponse().getData().getResult().get(0).getId();
        RestApiQueryParam param = new RestApiQueryParam();
        param.getRequest().setUrl("/v2/nocode/bos_nocode_card_schema");
        RestApiServiceData<RestApiQueryResult> read = new CardSchemaApiServiceImpl().handle(param);
        List<Map<String, Object>> rows = read.getResponse().getData().getRows();
        // The rows include card schemas from earlier runs, so the new one is looked up by id and
        // name.
        assertTrue(rows.stream().anyMatch(r -> id.equals(String.valueOf(r.get("id"))) && name.equals(String.valueOf(r.get("name")))), rows.toString());
        // Exactly one listed card schema is active, however many are listed.
        assertEquals(1, rows.stream().filter(r -> Boolean.TRUE.equals(r.get("active"))).count(), rows.toString());
    }
}
