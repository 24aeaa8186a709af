/*
 * Creates forms through the REST form-metadata service and adds two items to one form's designer
 * content: a multi-reference field to another form, and a table of that form's rows. It then
 * drives NoCodeRefBillTableService by name and over HTTP. The first test runs from
 * generateRefBill, which names the table, through NoCodeDesignerData saving the form under that
 * name and saveRefTableMetas copying the table's field into the other form, to runtime properties
 * and a bill save. The second checks that a table without PropsDisplay is refused. data() saves
 * the app record that createForm's app number points at.
 */
package kd.bos.nocode.mservice;

import static kd.bos.nocode.TestForms.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.NoCodeHost;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.service.sys.SysFormMetaServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Referenced-bill tables (NoCodeRefBillTableService) as the platform calls them by name around a form's save. */
class RefBillTableServiceTest {

    /**
     * Current time in milliseconds modulo 10^9, e.g. 1712345678901 gives 345678901, so APP is
     * 7345678901 and APP_NUMBER is rt345678901.
     */
    private static final String RUN = String.valueOf(System.currentTimeMillis() % 1_000_000_000L);
    private static final String APP = "7" + RUN;
    private static final String APP_NUMBER = "rt" + RUN;

    @BeforeAll
    static void data() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", APP);
        app.set("number", APP_NUMBER);
        app.set("name", "关联表格应用");
        SaveServiceHelper.save(new DynamicObject[]{app});
    }


    static String createForm(String name) {
        // Fills the param as the REST layer would for a POST to /v2/<app number>/bos_formmeta: the
        // form id on both param and request, the URL, an empty query string, and the row both in
        // the request body under data and in the data list.
        RestApiSaveParam param = new RestApiSaveParam();
        String url = "/v2/" + APP_NUMBER + "/bos_formmeta";
        param.setAppNumber(APP_NUMBER);
        param.setFormId("bos_formmeta");
        param.getRequest().setFormId("bos_formmeta");
        param.getRequest().setUrl(url);
        param.getRequest().setFullRequestUrl(url);
        param.getRequest().setHttpQueryString(new HashMap<>());
        Map<String, Object> row = map("name", name, "menuInfo", map("image", "order.png"));
        param.getRequest().setData(map("data", List.of(row)));
        param.setDataList(new ArrayList<>(List.of(row)));
        RestApiServiceData<RestApiSaveResult> saved = new SysFormMetaServiceImpl().handle(param);
        // Fails the test with the service's message unless the save succeeded; the new form's id
        // is the id of the first result row.
        assertTrue(saved.isStatus(), saved.getMessage());
        return saved.getResponse().getData().getResult().get(0).getId();
    }

    static List<String> columns(String table) {
        // Returns column names only, in whatever order the catalog gives them; a table that does
        // not exist gives an empty list.
        return DB.query(DBRoute.meta, "select column_name from information_schema.columns where table_name = ?", new Object[]{table}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> content(String formId) {
        // Designer content in zh_CN; the tests reach into its entitymeta and formmeta maps, each
        // holding a list under Items, and edit those lists in place.
        return MetadataDao.loadDesignerMetadata(formId, "zh_CN");
    }

    @Test
    @SuppressWarnings("unchecked")
    void tableOfAnotherFormGeneratedAndItsFieldsSavedThere() throws Exception {
        String other = createForm("客户");
        String formId = createForm("拜访");
        // the designer puts a referenced-bill field and a table listing the other form's rows (with a field of its own) on the form
        Map<String, Object> content = content(formId);
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
        // The multi-reference field customers points at the other form; the table tb lists that
        // form's rows, shows phone, and is tied to customers through RefBillKey.
        items.add(map("_Type_", "NoCodeMulRefBillField", "Id", "m1", "Key", "customers", "FieldName", "fcustomers", "ParentId", formId,
                "BillEntityIdEx", other));
        items.add(map("_Type_", "NoCodeRefBillTable", "Id", "tb", "Key", "customertable", "ParentId", formId, "Name", map("zh_CN", "客户表"),
                "SourceForm", "2", "BillEntityIdEx", other, "PropsDisplay", "phone", "RefBillKey", "customers"));
        // The table's own field has key phone_tb and column fphone and is parented to tb; the
        // FieldAp below places it on the form.
        items.add(map("_Type_", "NoCodeTextField", "Id", "p1_tb", "Key", "phone_tb", "FieldName", "fphone", "ParentId", "tb", "Name", map("zh_CN", "电话")));
        List<Map<String, Object>> controls = (List<Map<String, Object>>) ((Map<String, Object>) content.get("formmeta")).get("Items");
        controls.add(map("_Type_", "FieldAp", "Id", "p1_tb", "Key", "phone_tb", "FieldId", "p1_tb", "ParentId", formId, "Name", map("zh_CN", "电话")));

        int port;
        // Binding port 0 picks a free port, which is released when the socket closes and then
        // handed to the host.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Server server = NoCodeHost.start(port);
        JSONObject generated;
        try {
            // The POST body is a JSON array of two designer contents: the edited one, and the
            // stored one loaded again.
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/nocode/msvc/NoCodeRefBillTableService/generateRefBill"))
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(List.of(content, content(formId))))).build();
            generated = JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
        } finally {
            // The server is stopped even when the request fails.
            server.stop();
        }
        // the table's rows are the other form's: its table is that form's table
        assertEquals("t_nc_" + other, generated.getJSONObject("tableNames").getString("tb"));

        // the form is saved with that table name: the table's field gets its column in the other form's table, no entry keys
        NoCodeDesignerData designer = new NoCodeDesignerData();
        // The JSONObject is cast through Map<?,?> to the Map<String,String> that setTableNameMap
        // takes; its tb entry is t_nc_<other>.
        designer.setTableNameMap((Map<String, String>) (Map<?, ?>) generated.getJSONObject("tableNames"));
        Map<String, Object> saved = designer.save(content);
        assertEquals(true, saved.get("success"), String.valueOf(saved.get("errors")));
        List<String> cols = columns("t_nc_" + other);
        assertTrue(cols.contains("fphone"));
        // The table uses the other form's table rather than getting entry columns such as fentryid
        // or fseq.
        assertFalse(cols.contains("fentryid") || cols.contains("fseq"), cols.toString());

        // after the save the table's fields are saved into the other form (key without the table's suffix, same column)
        Map<String, Object> again = (Map<String, Object>) NoCodeHost.invoke("NoCodeRefBillTableService", "generateRefBill", content, null);
        Map<String, Object> result = (Map<String, Object>) NoCodeHost.invoke("NoCodeRefBillTableService", "saveRefTableMetas", content, again);
        assertFalse(result.containsKey("errors"), String.valueOf(result));
        // The cache entry is dropped so the other form's type is rebuilt with phone, which is the
        // table field's key without _tb, mapped to column fphone.
        EntityMetadataCache.removeDataEntityTypeLocalCache(other);
        assertEquals("fphone", EntityMetadataCache.getDataEntityType(other).getProperty("phone").getAlias());

        // at runtime the table is a property of the form tied to its referenced-bill field, and a bill of the form saves
        EntityMetadataCache.removeDataEntityTypeLocalCache(formId);
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        // The links run both ways: the table property names customers as its referenced-bill key,
        // and customers names customertable as its table.
        assertEquals("customers", ((NoCodeRefBillTableProp) type.getProperty("customertable")).getRefBillKey());
        assertEquals("customertable", ((INoCodeRefBillProp) type.getProperty("customers")).getRefTableKey());
        DynamicObject customer = BusinessDataServiceHelper.newDynamicObject(other);
        customer.set("phone", "123");
        SaveServiceHelper.save(new DynamicObject[]{customer});
        DynamicObject visit = BusinessDataServiceHelper.newDynamicObject(formId);
        // Both the reference field and the table hold the customer's id as a string; after the
        // visit is saved, the customer's phone still reads 123.
        visit.set("customers", String.valueOf(customer.getPkValue()));
        visit.set("customertable", String.valueOf(customer.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[]{visit});
        assertEquals("123", BusinessDataServiceHelper.loadSingle(customer.getPkValue(), other).getString("phone"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void tableWithoutDisplayContentIsRefused() {
        String formId = createForm("空表格");
        Map<String, Object> content = content(formId);
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
        // A table with no PropsDisplay and a referenced form id of x; generateRefBill answers
        // success false, with the first error on PropsDisplay.
        items.add(map("_Type_", "NoCodeRefBillTable", "Id", "tb", "Key", "t", "ParentId", formId, "Name", map("zh_CN", "表"), "SourceForm", "2",
                "BillEntityIdEx", "x"));
        Map<String, Object> result = (Map<String, Object>) NoCodeHost.invoke("NoCodeRefBillTableService", "generateRefBill", content, null);
        assertEquals(false, result.get("success"));
        assertEquals("PropsDisplay", ((List<kd.bos.metadata.exception.ErrorInfo>) result.get("errors")).get(0).getPropertyName());
    }
}
