/*
 * Saves no-code bill forms with MetadataDao against the database that stubs/postgres.sh starts,
 * then checks what each save leaves behind: the table's columns in information_schema, the runtime
 * entity type, the by-name runtime and domain-model services, field defaults and a referenced-bill
 * rule on REST saves, a build error, and form deletion. form and save build the designer metadata
 * and its entity under the same id and file both in one call, and columns reads a table's columns
 * back. Keys carry the per-run suffix RUN and every form belongs to app APP, so forms from earlier
 * runs on the same database have other keys.
 */
package kd.bos.nocode.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.TestForms;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.exception.KDBizException;
import kd.bos.host.NoCodeHost;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.helper.FormServiceHelper;
import kd.bos.nocode.restapi.service.sys.helper.MenuServiceHelper;
import kd.bos.nocode.restapi.service.util.FormPublishHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** No-code form metadata: saved through MetadataDao (NoCodeExMetadataDaoPlugin), its table, runtime type, domain model, rules. */
class FormMetadataTest {

    /**
     * First eight characters of a random UUID, e.g. 3f2a9c1b, so the key ncform3f2a9c1b maps to
     * table tk_ncform3f2a9c1b, apart from the tables of earlier runs.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    /**
     * App id of every form saved here; deletingAFormRemovesItsMetadataAndMenu also uses it as the
     * app's number for the menu.
     */
    private static final String APP = "app" + RUN;

    @BeforeAll
    static void database() throws Exception {
        // Every test needs the database, so setup fails unless the script exits with 0; inheritIO
        // shows the script's output in the test log.
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
    }

    /** A no-code bill form and its entity (same id), in table tk_<key>. */
    private static EntityMetadata[] form(String key, FormMetadata[] formOut, EntityItem<?>... fields) {
        // The form id is the key upper-cased, e.g. ncdel3f2a9c1b gives NCDEL3F2A9C1B; tests that
        // need the id repeat the same toUpperCase.
        String id = key.toUpperCase();
        FormMetadata form = TestForms.form(id, key, "表单" + key, APP);
        EntityMetadata entity = TestForms.entity(id, key, APP, fields);
        // The form leaves through the caller's one-slot array and the entity through the returned
        // array, so one call yields both objects.
        formOut[0] = form;
        return new EntityMetadata[]{entity};
    }

    private static void save(String key, EntityItem<?>... fields) {
        FormMetadata[] form = new FormMetadata[1];
        EntityMetadata entity = form(key, form, fields)[0];
        // Form and entity go to MetadataDao together; saving the same key again with other fields
        // is how these tests alter an existing table.
        MetadataDao.save(form[0], entity);
    }

    private static Map<String, String> columns(String table) {
        // Maps column name to Postgres data type; a table that does not exist gives an empty map
        // rather than an error, which fieldWithoutColumnIsABuildError asserts on.
        return DB.query(DBRoute.meta, "select column_name, data_type from information_schema.columns where table_name = ?",
                new Object[]{table}, rs -> {
                    Map<String, String> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                });
    }

    @Test
    void savingFormMetadataCreatesAndAltersItsTable() {
        String key = "ncform" + RUN;
        // The first save creates the table, with fid as bigint and ftitle, the column that
        // TestForms.field derives from key title, as varchar.
        save(key, TestForms.field(new NoCodeTextField(), "title"));
        Map<String, String> cols = columns("tk_" + key);
        assertEquals("bigint", cols.get("fid"));
        assertEquals("character varying", cols.get("ftitle"));

        // 新增字段，并把 qty 从文本切换为数字
        save(key, TestForms.field(new NoCodeTextField(), "title"), TestForms.field(new NoCodeTextField(), "qty"));
        assertEquals("character varying", columns("tk_" + key).get("fqty"));
        NoCodeDecimalField qty = TestForms.field(new NoCodeDecimalField(), "qty");
        // Marks qty as switched from text to decimal; with it the next save turns fqty from
        // varchar into numeric, while amount arrives as a new numeric column.
        qty.setFieldTypeChanged(true);
        save(key, TestForms.field(new NoCodeTextField(), "title"), qty, TestForms.field(new NoCodeDecimalField(), "amount"));
        cols = columns("tk_" + key);
        assertEquals("numeric", cols.get("fqty"));
        assertEquals("numeric", cols.get("famount"));

        // 运行时实体：字段的元数据生成运行时属性，ORM 读写插件建的表
        EntityMetadataCache.removeDataEntityTypeLocalCache(key);
        // Removing the local cache entry first makes the type come from the last save, which gives
        // alias tk_<key> and a NoCodeDecimalProp for qty.
        MainEntityType type = EntityMetadataCache.getDataEntityType(key);
        assertEquals("tk_" + key, type.getAlias());
        assertTrue(type.getProperty("qty") instanceof NoCodeDecimalProp);
        DynamicObject row = new DynamicObject(type);
        row.set("title", "first");
        // qty is set as the string 12.5 and passes through the decimal property on save and on
        // load.
        row.set("qty", "12.5");
        SaveServiceHelper.save(new DynamicObject[]{row});
        Object pk = row.getPkValue();
        DynamicObject read = BusinessDataServiceHelper.loadSingle(pk, key);
        assertEquals("first", read.getString("title"));
        // compareTo ignores scale, so a value read back with more decimals, e.g. 12.5000000000,
        // still equals 12.5.
        assertEquals(0, read.getBigDecimal("qty").compareTo(new java.math.BigDecimal("12.5")));
    }

    @Test
    void runtimeMetaAndDomainModelByName() {
        String key = "ncrt" + RUN;
        save(key, TestForms.field(new NoCodeTextField(), "title"));
        // For the same saved form, the no-code runtime meta call returns null, while
        // loadRuntimeMeta returns JSON whose table is tk_<key> and whose field title has alias
        // ftitle.
        assertNull(NoCodeHost.invoke("NoCodeMetadataService", "loadNoCodeRuntimeMeta", key));
        JSONObject runtime = JSON.parseObject((String) NoCodeHost.invoke("NoCodeMetadataService", "loadRuntimeMeta", key));
        assertEquals("tk_" + key, runtime.getString("table"));
        assertEquals("ftitle", runtime.getJSONObject("fields").getJSONObject("title").getString("alias"));

        // The domain model is requested by model type NoCodeModel and the upper-cased form id; its
        // second category must be CategoryBizContent.
        JSONObject model = JSON.parseObject((String) NoCodeHost.invoke("NoCodeDesignMetadataService", "getNoCodeDomainModel", "NoCodeModel", key.toUpperCase()));
        JSONObject biz = model.getJSONArray("Categories").getJSONObject(1);
        assertEquals("CategoryBizContent", biz.getString("Id"));
        String ids = biz.getJSONArray("ElementTypes").toJSONString();
        // The element types are checked as raw JSON text: one must name
        // NoCodeMulRefBillField_<key> and one must carry default title.
        assertTrue(ids.contains("NoCodeMulRefBillField_" + key), ids);
        assertTrue(ids.contains("\"default\":\"title\""), ids);
    }

    /** Bills saved as SaveRestApiServiceImpl saves them; the rows' results in order. */
    private static List<RestApiSaveItemData> saveBills(String formId, String dataJson) {
        // The result list is copied before sorting so the save result's own list keeps its order;
        // after sorting by bill index, element i is the row at index i of dataJson.
        List<RestApiSaveItemData> result = new ArrayList<>(TestForms.save(formId, dataJson).getResult());
        result.sort(Comparator.comparingInt(RestApiSaveItemData::getBillIndex));
        return result;
    }

    @Test
    void newBillTakesItsFieldsDefaultsAndAMustFieldIsRequired() {
        NoCodeTextField note = TestForms.field(new NoCodeTextField(), "note");
        // valueType 0 is a fixed default, so note becomes 默认 on a bill that does not set it.
        note.setDefValue("{\"valueType\":0,\"value\":\"默认\"}");
        NoCodeDecimalField qty = TestForms.field(new NoCodeDecimalField(), "qty");
        // valueType 1 is a formula, so qty defaults to 1+2, which is 3 as asserted below.
        qty.setDefValue("{\"valueType\":1,\"value\":\"1+2\"}");
        NoCodeTextField title = TestForms.field(new NoCodeTextField(), "title");
        title.setMustInput(true);
        String key = "ncdef" + RUN;
        save(key, note, qty, title);

        // Row 0 sets only title, so note and qty come from their defaults; row 1 sets note to an
        // empty string but gives no title, so it fails on the must-input title.
        List<RestApiSaveItemData> saved = saveBills(key, "[{title:'t1'},{note:''}]");
        assertTrue(saved.get(0).isBillStatus(), JSON.toJSONString(saved.get(0).getErrors()));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(saved.get(0).getId()), key);
        assertEquals("默认", bill.getString("note"));
        assertEquals(0, new java.math.BigDecimal(3).compareTo(bill.getBigDecimal("qty")));
        assertFalse(saved.get(1).isBillStatus());
        assertTrue(JSON.toJSONString(saved.get(1).getErrors()).contains("请填写“title”"), JSON.toJSONString(saved.get(1).getErrors()));
    }

    @Test
    void refBillRuleCopiesTheReferencedPropertyWhenABillIsSaved() {
        String customer = "nccust" + RUN;
        save(customer, TestForms.field(new NoCodeTextField(), "cname"));
        NoCodeMulRefBillField ref = TestForms.field(new NoCodeMulRefBillField(), "customer");
        ref.setBillEntityIdEx(customer);
        // The fill map copies the referenced customer's cname into this bill's customername when
        // an order is saved.
        DataFillMap fill = new DataFillMap();
        fill.setRefBillFieldKey("cname");
        fill.setCurrBillFieldKey("customername");
        ref.getDataFill().add(fill);
        String order = "ncorder" + RUN;
        save(order, ref, TestForms.field(new NoCodeTextField(), "customername"));

        DynamicObject cust = new DynamicObject(EntityMetadataCache.getDataEntityType(customer));
        cust.set("cname", "ACME");
        SaveServiceHelper.save(new DynamicObject[]{cust});
        Object custId = cust.getPkValue();
        DynamicObject gone = new DynamicObject(EntityMetadataCache.getDataEntityType(customer));
        gone.set("cname", "GONE");
        SaveServiceHelper.save(new DynamicObject[]{gone});
        // The second customer is removed by SQL straight from its table, so its id is still known
        // while its record is gone.
        DB.execute(DBRoute.meta, "delete from tk_" + customer + " where fid = ?", new Object[]{gone.getPkValue()});
        // 选了客户的单据带出客户名称；手填的名称保留；未选客户时规则的条件不成立；所选客户已删除时不带出
        List<RestApiSaveItemData> saved = saveBills(order, "[{customer:'" + custId + "'},{customer:'" + custId + "',customername:'手填'},{},"
                + "{customer:'" + gone.getPkValue() + "'}]");
        // Each of the four rows must save; customername is then loaded for each row in bill order
        // and compared with the expected list.
        List<String> names = new ArrayList<>();
        for (RestApiSaveItemData row : saved) {
            assertTrue(row.isBillStatus(), JSON.toJSONString(row.getErrors()));
            names.add(BusinessDataServiceHelper.loadSingle(Long.valueOf(row.getId()), order).getString("customername"));
        }
        assertEquals(List.of("ACME", "手填", "", ""), names);
    }

    @Test
    void fieldWithoutColumnIsABuildError() {
        NoCodeTextField noColumn = TestForms.field(new NoCodeTextField(), "nocol");
        // A field with no column name makes the save throw KDBizException, and no table tk_<key>
        // exists afterwards.
        noColumn.setFieldName(null);
        String key = "ncerr" + RUN;
        assertThrows(KDBizException.class, () -> save(key, noColumn));
        assertTrue(columns("tk_" + key).isEmpty());
    }

    @Test
    void deletingAFormRemovesItsMetadataAndMenu() {
        String key = "ncdel" + RUN;
        String id = key.toUpperCase();
        save(key, TestForms.field(new NoCodeTextField(), "title"));
        // An app with one menu for the form, whose parameter JSON holds the image; getMenuImage
        // reads i.png back from it.
        AppMetadata app = new AppMetadata();
        app.setId(APP);
        app.setNumber(APP);
        AppMenuElement menu = new AppMenuElement();
        menu.setFormId(id);
        menu.setParameter("{\"image\":\"i.png\"}");
        app.getAppMenus().add(menu);
        AppMetaServiceHelper.save(app);
        assertEquals("i.png", MenuServiceHelper.getMenuImage(APP, id).get());
        // Publishing works for the saved form and throws RestApiException for an id that has no
        // form.
        FormPublishHelper.publish(id, APP);
        assertThrows(RestApiException.class, () -> FormPublishHelper.publish("NOFORM" + RUN, APP));

        // Deleting the form clears its number in MetadataDao and its menu image, and the runtime
        // type lookup then throws IllegalArgumentException.
        FormServiceHelper.deleteForm(APP, id);
        assertNull(MetadataDao.getNumberById(id));
        assertTrue(MenuServiceHelper.getMenuImage(APP, id).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> EntityMetadataCache.getDataEntityType(key));
    }
}
