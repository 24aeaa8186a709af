package kd.bos.nocode.restapi.service.sys;

import static kd.bos.nocode.TestForms.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.host.NoCodeHost;
import kd.bos.nocode.restapi.service.impt.ExcelCreateFormSaveApiServiceImpl;
import kd.bos.nocode.restapi.service.save.service.SaveService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Forms (SysFormMetaServiceImpl, NoCodeDesignerData) and menus (SysMenuServiceImpl) as the sys router calls them. */
class FormsMenusTest {

    private static final String RUN = String.valueOf(System.currentTimeMillis() % 1_000_000_000L);
    private static final String APP = "6" + RUN;
    private static final String APP_NUMBER = "fm" + RUN;

    @BeforeAll
    static void data() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", APP);
        app.set("number", APP_NUMBER);
        app.set("name", "表单应用");
        SaveServiceHelper.save(new DynamicObject[]{app});
    }


    /** A param as the servlet builds it for /v2/{app}/{form}[/{router}]?{query} with a JSON body. */
    @SuppressWarnings("unchecked")
    static <P extends RestApiParam<Map<String, Object>>> P param(P param, String form, String router, Map<String, Object> body,
                                                                String filter, String... query) {
        Map<String, String> q = new HashMap<>();
        for (int i = 0; i < query.length; i += 2) {
            q.put(query[i], query[i + 1]);
        }
        String url = "/v2/" + APP_NUMBER + "/" + form + (router.isEmpty() ? "" : "/" + router);
        param.setAppNumber(APP_NUMBER);
        param.setFormId(form);
        param.getRequest().setFormId(form);
        param.getRequest().setUrl(url);
        param.getRequest().setFullRequestUrl(url);
        param.getRequest().setHttpQueryString(q);
        param.getRequest().setFilter(filter);
        param.getRequest().setData(body);
        if (param instanceof RestApiSaveParam) {
            ((RestApiSaveParam) param).setDataList(new ArrayList<>((List<Map<String, Object>>) body.getOrDefault("data", List.of())));
        }
        return param;
    }

    static List<Map<String, Object>> rows(RestApiServiceData<RestApiQueryResult> data) {
        assertTrue(data.isStatus(), data.getMessage());
        return data.getResponse().getData().getRows();
    }

    static Map<String, String> columns(String table) {
        return DB.query(DBRoute.meta, "select column_name, data_type from information_schema.columns where table_name = ?",
                new Object[]{table}, rs -> {
                    Map<String, String> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                });
    }

    /** Creates a blank form with a menu through the form service: its id. */
    static String createForm(String name) {
        RestApiServiceData<RestApiSaveResult> saved = new SysFormMetaServiceImpl().handle(param(new RestApiSaveParam(), "bos_formmeta", "",
                map("data", List.of(map("name", name, "menuInfo", map("image", "order.png")))), null));
        assertTrue(saved.isStatus(), saved.getMessage());
        return saved.getResponse().getData().getResult().get(0).getId();
    }

    private static List<AppMenuElement> menus() {
        return AppMetaServiceHelper.loadAppMetadataById(APP).getAppMenus();
    }

    @Test
    @SuppressWarnings("unchecked")
    void formCreatedWithFieldsAndButtonsReadBackAndDeleted() {
        String formId = createForm("订单");
        assertNotNull(MetadataDao.readMeta(formId, MetaCategory.Form));
        assertEquals("bigint", columns("t_nc_" + formId).get("fid"));
        assertTrue(menus().stream().anyMatch(m -> formId.equals(m.getFormId()) && "订单".equals(m.getName().getLocaleValue())));

        // the designer adds fields, an entry and a biz button to the form's designer content
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId, "zh_CN");
        List<Map<String, Object>> fields = (List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
        fields.add(map("_Type_", "NoCodeTextField", "Id", "t1", "Key", "title", "FieldName", "ftitle", "ParentId", formId, "Name", map("zh_CN", "标题")));
        fields.add(map("_Type_", "NoCodeDecimalField", "Id", "d1", "Key", "qty", "FieldName", "fqty", "ParentId", formId));
        fields.add(map("_Type_", "NoCodeDateField", "Id", "a1", "Key", "day", "FieldName", "fday", "ParentId", formId));
        fields.add(map("_Type_", "NoCodeSelectItemField", "Id", "c1", "Key", "level", "FieldName", "flevel", "ParentId", formId,
                "CustomContent", map("ops", List.of(map("value", "A"), map("value", "B")))));
        fields.add(map("_Type_", "NoCodeRefBillField", "Id", "r1", "Key", "customer", "FieldName", "fcustomer", "ParentId", formId,
                "BillEntityIdEx", "bos_user", "PropsDisplay", "name"));
        fields.add(map("_Type_", "NoCodeMulRefBillField", "Id", "m1", "Key", "users", "FieldName", "fusers", "ParentId", formId,
                "BillEntityIdEx", "bos_user"));
        fields.add(map("_Type_", "NoCodeEntryEntity", "Id", "e1", "Key", "lines", "TableName", "t_nc_" + formId + "_e", "ParentId", formId));
        fields.add(map("_Type_", "NoCodeTextField", "Id", "e2", "Key", "goods", "FieldName", "fgoods", "ParentId", "e1"));
        List<Map<String, Object>> controls = (List<Map<String, Object>>) ((Map<String, Object>) content.get("formmeta")).get("Items");
        controls.add(map("_Type_", "NoCodeBizButtonAp", "Id", "b1", "Key", "approve", "ParentId", formId, "Name", map("zh_CN", "审批"), "OperationType", "audit"));
        Map<String, Object> result = new NoCodeDesignerData().save(content);
        assertEquals(true, result.get("success"), String.valueOf(result.get("errors")));
        Map<String, String> cols = columns("t_nc_" + formId);
        assertEquals("character varying", cols.get("ftitle"));
        assertEquals("numeric", cols.get("fqty"));
        assertTrue(cols.get("fday").startsWith("timestamp"));
        assertEquals("character varying", cols.get("flevel"));
        assertEquals("bigint", cols.get("fcustomer"));
        assertEquals("character varying", cols.get("fusers"));
        assertEquals("character varying", columns("t_nc_" + formId + "_e").get("fgoods"));
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(formId);
        assertEquals(2, ((kd.bos.entity.property.ComboProp) type.getProperty("level")).getComboItems().size());
        assertEquals("bos_user", ((kd.bos.nocode.property.INoCodeRefBillProp) type.getProperty("customer")).getBillEntityId());

        // read back through the query route, with its designer content and tables
        Map<String, Object> row = rows(new SysFormMetaServiceImpl().handle(param(new RestApiQueryParam(), "bos_formmeta", "", new HashMap<>(),
                "id EQ '" + formId + "'", "metadata", "true"))).get(0);
        assertEquals(APP, ((Map<String, Object>) row.get("app")).get("id"));
        List<Map<String, Object>> tables = (List<Map<String, Object>>) row.get("tableMetas");
        // a blank form has the system fields: bill number and status, creator, modifier and their times
        assertEquals(List.of("nocodebillnofield", "billstatus", "nocodecreatorfield", "nocodecreatedatefield", "nocodemodifierfield",
                "nocodemodifydatefield", "title", "qty", "day", "level", "customer", "users", "lines"), tables.get(0).get("fields"));
        // and its system settings: the record information is not shown
        assertTrue(((java.util.Set<?>) NoCodeHost.invoke("NoCodeQingService", "getIgnoreFields", formId)).contains("nocodecreatorfield"));
        assertEquals(List.of("goods"), tables.get(1).get("fields"));

        // its biz buttons for a row
        RestApiQueryParam buttons = param(new RestApiQueryParam(), "bos_formmeta", "", new HashMap<>(), null);
        buttons.getRequest().setUrl("/v2/" + APP + "/bos_formmeta/" + formId + "/" + SysFormMetaServiceImpl.BIZ_BUTTONS + "/1");
        List<Map<String, Object>> list = rows(new SysFormMetaServiceImpl().handle(buttons));
        assertEquals(List.of("b1"), list.stream().map(b -> b.get("id")).collect(Collectors.toList()));

        // deleted with its menu
        RestApiServiceData<?> deleted = new SysFormMetaServiceImpl().handle(param(new RestApiDeleteParam(), "bos_formmeta", "", new HashMap<>(),
                "id EQ '" + formId + "'"));
        assertTrue(deleted.isStatus(), deleted.getMessage());
        assertNull(MetadataDao.readMeta(formId, MetaCategory.Form));
        assertFalse(menus().stream().anyMatch(m -> formId.equals(m.getFormId())));
    }

    @Test
    @SuppressWarnings("unchecked")
    void formCopiedWithItsFieldsAndRules() {
        String src = createForm("原单");
        Map<String, Object> content = MetadataDao.loadDesignerMetadata(src, "zh_CN");
        ((List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items")).add(
                map("_Type_", "NoCodeTextField", "Id", "t1", "Key", "title", "FieldName", "ftitle", "ParentId", src));
        assertEquals(true, new NoCodeDesignerData().save(content).get("success"));
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
        rule.set("name", "有标题");
        rule.set("formid", src);
        rule.set("ruletype", "0");
        rule.set("expression", "[{\"fieldName\":\"title\",\"compareType\":\"!=\"}]");
        SaveServiceHelper.save(new DynamicObject[]{rule});

        RestApiServiceData<RestApiSaveResult> copied = new SysFormMetaServiceImpl().handle(param(new RestApiSaveParam(), "bos_formmeta", "",
                map("data", List.of(map("name", "副本", "sourceFormId", src))), null));
        assertTrue(copied.isStatus(), copied.getMessage());
        String copy = copied.getResponse().getData().getResult().get(0).getId();
        assertNotNull(kd.bos.entity.EntityMetadataCache.getDataEntityType(copy).getProperty("title"));
        assertEquals(1, BusinessDataServiceHelper.load("bos_nocode_rule", "id", new QFilter("formid", "=", copy).toArray()).length);
        // a row saves into the copy's own table, with a bill number
        RestApiSaveParam save = new RestApiSaveParam();
        save.setFormId(copy);
        save.setDataList(List.of(map("title", "甲")));
        SaveService service = new SaveService();
        service.initialize(save);
        service.preExecute();
        assertNotNull(service.execute().getResult().get(0).getNumber());
        assertEquals(1, (int) DB.query(DBRoute.meta, "select count(*) from t_nc_" + copy + " where ftitle = '甲'", new Object[0],
                rs -> rs.next() ? rs.getInt(1) : 0));
    }

    @Test
    void deletingWithoutAFilterIsRefused() {
        assertThrows(RestApiException.class, () -> new SysFormMetaServiceImpl().handle(param(new RestApiDeleteParam(), "bos_formmeta", "",
                new HashMap<>(), null)));
    }

    @Test
    void menusSavedUnderAGroupSortedAndRenamed() {
        SysMenuServiceImpl menus = new SysMenuServiceImpl();
        RestApiServiceData<RestApiSaveResult> group = menus.handle(param(new RestApiSaveParam(), "bos_devportal_appmenu", "",
                map("data", List.of(map("name", "分组", "custom", true))), null));
        assertTrue(group.isStatus(), group.getMessage());
        String groupId = group.getResponse().getData().getResult().get(0).getId();
        String formId = createForm("入库单");
        String formMenu = menus().stream().filter(m -> formId.equals(m.getFormId())).findFirst().orElseThrow().getId();

        // the form's menu moves into the group as its first child, renaming the form too
        RestApiServiceData<RestApiSaveResult> moved = menus.handle(param(new RestApiSaveParam(), "bos_devportal_appmenu", "",
                map("data", List.of(map("id", formMenu, "name", "收货单", "parentId", groupId, "seq", 1, "formId", formId))), null));
        assertTrue(moved.isStatus(), moved.getMessage());
        AppMenuElement menu = AppMetaServiceHelper.loadAppMetadataById(APP).getMapMenus().get(formMenu);
        assertEquals(groupId, menu.getParentId());
        assertEquals(1, (int) menu.getSeq());
        assertEquals("收货单", ((kd.bos.metadata.form.FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form)).getRootAp().getName().getLocaleValue());

        List<Map<String, Object>> tree = rows(menus.handle(param(new RestApiQueryParam(), "bos_devportal_appmenu", "", new HashMap<>(), null)));
        Map<String, Object> top = tree.stream().filter(r -> groupId.equals(r.get("id"))).findFirst().orElseThrow();
        assertEquals("收货单", ((List<Map<String, Object>>) top.get("children")).get(0).get("name"));

        // a parent that does not exist is refused
        RestApiServiceData<RestApiSaveResult> bad = menus.handle(param(new RestApiSaveParam(), "bos_devportal_appmenu", "",
                map("data", List.of(map("id", formMenu, "name", "收货单", "parentId", "nosuchmenu", "formId", formId))), null));
        assertFalse(bad.isStatus());
    }

    @Test
    void formCreatedFromAnExcelSheetThenFieldsRenamedAddedAndDeleted() {
        Map<String, Object> sheet = map("appId", APP_NUMBER, "name", "导入表", "fileUrl", "/tmp/goods.xlsx", "sheetName", "Sheet1", "row", 1, "col", 1,
                "fields", List.of(map("id", "g1", "number", "goods", "name", "货品", "type", "nocodetextfield"),
                        map("id", "q1", "number", "qty", "name", "数量", "type", "nocodedecimalfield"),
                        map("id", "d1", "number", "day", "name", "日期", "type", "nocodedatefield", "formatType", "1")));
        RestApiServiceData<RestApiSaveResult> created = new ExcelCreateFormSaveApiServiceImpl().execute(
                param(new RestApiSaveParam(), "common", "excel/create/save", map("data", List.of(sheet)), null));
        assertTrue(created.isStatus(), created.getMessage());
        String formId = created.getResponse().getData().getResult().get(0).getNumber();
        Map<String, String> cols = columns("t_nc_" + formId);
        assertEquals("numeric", cols.get("fqty"));
        assertTrue(cols.containsKey("fgoods") && cols.containsKey("fday"));

        // the same sheet again for that form: a field renamed, one added, and the form renamed
        Map<String, Object> again = new HashMap<>(sheet);
        again.put("formId", formId);
        again.put("name", "货品表");
        again.put("fields", List.of(map("id", "g1", "number", "goods", "name", "商品", "type", "nocodetextfield"),
                map("id", "n1", "number", "note", "name", "备注", "type", "nocodetextareafield")));
        RestApiServiceData<RestApiSaveResult> updated = new ExcelCreateFormSaveApiServiceImpl().execute(
                param(new RestApiSaveParam(), "common", "excel/create/save", map("data", List.of(again)), null));
        assertTrue(updated.isStatus(), updated.getMessage());
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(formId);
        assertEquals("商品", type.getProperty("goods").getDisplayName().getLocaleValue());
        assertNotNull(type.getProperty("note"));
        assertTrue(columns("t_nc_" + formId).containsKey("fnote"));

        // the referenced-bill table side deletes one and renames another
        assertNull(new NoCodeDesignerData().updateFieldItem(formId, new java.util.LinkedHashMap<>(), List.of("qty"),
                List.of(Map.of("fieldKey", "day", "fieldCaption", "到货日"))));
        type = kd.bos.entity.EntityMetadataCache.getDataEntityType(formId);
        assertNull(type.getProperty("qty"));
        assertEquals("到货日", type.getProperty("day").getDisplayName().getLocaleValue());
    }
}
