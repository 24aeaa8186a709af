package kd.bos.nocode.restapi.service.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/** List schemas (views) of a form: save, sort and read them through ListSchemaApiServiceImpl as the sys router calls it. */
class ListSchemaApiTest {

    private static final String FORM = "nctest_status";

    @BeforeAll
    static void database() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
    }

    private static <P extends RestApiSaveParam> P save(P param, String url, Map<String, Object> item) {
        param.setFormId("bos_nocode_list_schema");
        param.getRequest().setUrl(url);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(item);
        param.setDataList(rows);
        return param;
    }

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
        String name = "v" + UUID.randomUUID().toString().substring(0, 6);
        List<String> ids = new ArrayList<>();
        for (String n : new String[]{name + "1", name + "2"}) {
            Map<String, Object> item = new HashMap<>();
            item.put("formId", FORM);
            item.put("name", n);
            RestApiServiceData<RestApiSaveResult> saved = new ListSchemaApiServiceImpl()
                    .handle(save(new RestApiSaveParam(), "/v2/nocode/bos_nocode_list_schema", item));
            RestApiSaveItemData row = saved.getResponse().getData().getResult().get(0);
            assertTrue(row.isBillStatus());
            ids.add(row.getId());
        }
        List<String> order = new ArrayList<>();
        read().forEach(r -> order.add(String.valueOf(r.get("id"))));
        assertTrue(order.containsAll(ids), order.toString());

        // the later one first
        List<String> sorted = new ArrayList<>(order);
        sorted.remove(ids.get(1));
        sorted.add(0, ids.get(1));
        Map<String, Object> sort = new HashMap<>();
        sort.put("formId", FORM);
        sort.put("schemaIds", sorted);
        assertTrue(new ListSchemaApiServiceImpl().handle(save(new RestApiSaveParam(), "/v2/nocode/bos_nocode_list_schema/sort", sort)).isStatus());
        Map<String, Integer> index = new HashMap<>();
        read().forEach(r -> index.put(String.valueOf(r.get("id")), (Integer) r.get("index")));
        assertTrue(index.get(ids.get(1)) < index.get(ids.get(0)), index.toString());
    }
}
