package kd.bos.nocode.restapi.service.sys;

import static kd.bos.nocode.TestForms.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiTreeQueryResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.save.SaveRestApiServiceImpl;
import kd.bos.nocode.restapi.service.sys.common.ThemeServiceSaveImpl;
import kd.bos.nocode.restapi.service.sys.list.config.impl.ListOrderRepositoryImpl;
import kd.bos.nocode.restapi.service.sys.repository.impl.ListPageRepositoryImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The first services on the data layer, against the PostgreSQL of stubs/postgres.sh. */
class DataLayerServicesTest {

    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void database() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
    }

    private static RestApiSaveParam saveParam(Map<String, String> query, Map<String, Object> row) {
        RestApiSaveParam param = new RestApiSaveParam();
        param.getRequest().setHttpQueryString(query);
        param.getRequest().setData(row);
        param.getDataList().add(row);
        return param;
    }


    private static DynamicObject org(String number, String name, Object parentId) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_adminorg");
        org.set("number", number);
        org.set("name", name);
        org.set("parent", parentId);
        SaveServiceHelper.save(new DynamicObject[]{org});
        return org;
    }

    /** Saved over REST (SaveRestApiServiceImpl, as POST /v2/nocode/{formId}); the new row's id. */
    private static Long saveOne(String formId, Map<String, Object> row) {
        RestApiSaveParam param = saveParam(new HashMap<>(), row);
        param.setFormId(formId);
        RestApiServiceData<RestApiSaveResult> data = new SaveRestApiServiceImpl().execute(param);
        assertTrue(data.isStatus(), data.getMessage());
        return Long.valueOf(data.getResponse().getData().getResult().get(0).getId());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(List<Map<String, Object>> rows, Object id) {
        for (Map<String, Object> row : rows) {
            Map<String, Object> hit = id.equals(row.get("id")) ? row : find((List<Map<String, Object>>) row.get("children"), id);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    void adminOrgTreeNestsSeededOrgs() {
        DeleteServiceHelper.delete("bos_adminorg", new QFilter("number", "like", "t02-%").toArray());
        Long dept = saveOne("bos_adminorg", map("number", "t02-" + RUN, "name", "研发部", "parent", RequestContext.ROOT_ORG_ID));
        Long team = saveOne("bos_adminorg", map("number", "t02-" + RUN + "-1", "name", "平台组", "parent", dept));
        Long user = saveOne("bos_user", map("number", "u02-" + RUN, "name", "张三", "entryentity", List.of(map("dpt", team))));
        assertEquals(team, BusinessDataServiceHelper.loadSingle(user, "bos_user").getDynamicObjectCollection("entryentity").get(0).getDynamicObject("dpt").getPkValue());

        RestApiTreeQueryParam param = new RestApiTreeQueryParam();
        param.getRequest().setHttpQueryString(new HashMap<>());
        RestApiServiceData<RestApiTreeQueryResult> data = new SysAdminOrgServiceImpl().handle(param);
        List<Map<String, Object>> rows = data.getResponse().getData().getRows();

        Map<String, Object> root = find(rows, RequestContext.ROOT_ORG_ID);
        assertNotNull(root, "seeded root organisation");
        Map<String, Object> deptRow = find((List<Map<String, Object>>) root.get("children"), dept);
        assertEquals("研发部", deptRow.get("name"));
        assertEquals(false, deptRow.get("isleaf"));
        Map<String, Object> teamRow = ((List<Map<String, Object>>) deptRow.get("children")).get(0);
        assertEquals(team, teamRow.get("id"));
        assertEquals("研发部", teamRow.get("parentname"));
        assertEquals(true, teamRow.get("isleaf"));
    }

    @Test
    void listPageSizeIsSavedThenReadBack() {
        String appId = "app" + RUN;
        Map<String, String> runtime = Map.of("env", "runtime");
        new ListPageServiceImpl().handle(saveParam(runtime, map("appId", appId, "formId", "f1", "pageSize", 50)));
        new ListPageServiceImpl().handle(saveParam(runtime, map("appId", appId, "formId", "f1", "pageSize", 30)));

        long userId = RequestContext.get().getCurrUserId();
        assertEquals(30, new ListPageRepositoryImpl().getPageObj(appId, "f1", userId).getInt("pageSize"));
        // one row, in the table the ORM maps the entity to
        assertEquals(List.of(30), DB.query(DBRoute.of("sys"), "select fpagesize from t_nocode_pageinfo where fappid = ?",
                new Object[]{appId}, rs -> {
                    List<Integer> sizes = new java.util.ArrayList<>();
                    while (rs.next()) {
                        sizes.add(rs.getInt(1));
                    }
                    return sizes;
                }));
    }

    @Test
    void listOrderIsBuiltSavedAndReadBack() {
        List<Map<String, Object>> orderInfo = List.of(map("number", "amount", "isAsc", false), map("number", "createtime", "isAsc", true));
        RestApiServiceData<RestApiSaveResult> data = new ListOrderServiceImpl().handle(saveParam(Map.of(), map("orderInfo", orderInfo)));
        assertEquals("amount desc,createtime asc", data.getResponse().getData().getExtra().get("orderBy"));

        ListOrderRepositoryImpl repository = new ListOrderRepositoryImpl();
        String appId = "app" + RUN;
        repository.save(appId, "f1", 0L, JSON.toJSONString(orderInfo));
        repository.save(appId, "f1", 0L, JSON.toJSONString(orderInfo.subList(0, 1)));
        List<Map<String, Object>> read = repository.getOrderInfo(appId, "f1", 0L);
        assertEquals(1, read.size());
        assertEquals("amount", read.get(0).get("number"));
    }

    @Test
    void themeIsSavedForTheCurrentUser() {
        Map<String, Object> config = map("platformName", "平台" + RUN, "color", "blue");
        RestApiSaveParam param = saveParam(Map.of(), config);
        assertTrue(new ThemeServiceSaveImpl().execute(param).isStatus());
        config.put("color", "green");
        new ThemeServiceSaveImpl().execute(param);

        QFilter mine = new QFilter("uid", "=", RequestContext.get().getCurrUserId());
        assertEquals(1, QueryServiceHelper.query("bos_nocode_theme_config", "config", mine.toArray()).size());
        Map<?, ?> saved = JSON.parseObject(QueryServiceHelper.queryOne("bos_nocode_theme_config", "config", mine.toArray()).getString("config"));
        assertEquals("green", saved.get("color"));

        config.put("platformName", "一个很长很长很长很长的平台名称");
        assertThrows(RestApiException.class, () -> new ThemeServiceSaveImpl().execute(param));
    }

    @Test
    void appClickIsLogged() {
        String appId = "app" + RUN;
        SysLogServiceHelper.clickApp(appId);
        DynamicObject log = QueryServiceHelper.queryOne("bos_nocode_userlog", "userid, eventtype, source, optime",
                new QFilter("extrainfo", "=", appId).toArray());
        assertEquals(RequestContext.get().getCurrUserId(), log.getLong("userid"));
        assertEquals("click", log.getString("eventtype"));
        assertEquals("app", log.getString("source"));
        assertNotNull(log.getDate("optime"));
    }

    @Test
    void filtersGroupLeftToRightAndKeepEmptyInFalse() {
        DeleteServiceHelper.delete("bos_adminorg", new QFilter("number", "like", "q02-%").toArray());
        DynamicObject a = org("q02-a" + RUN, "A", RequestContext.ROOT_ORG_ID);
        org("q02-b" + RUN, "B", a.getPkValue());
        // (number like q02-% and name = 'A') or name = 'B': both rows
        QFilter f = new QFilter("number", "like", "q02-%").and(new QFilter("name", "=", "A")).or(new QFilter("name", "=", "B"));
        assertEquals(2, QueryServiceHelper.query("bos_adminorg", "id", f.toArray()).size());
        // a basedata path and a text value of an id
        QFilter child = new QFilter("parent.number", "=", "q02-a" + RUN).and(new QFilter("parent", "=", a.getPkValue().toString()));
        assertEquals("B", QueryServiceHelper.queryOne("bos_adminorg", "name", child.toArray()).getString("name"));
        assertEquals(0, QueryServiceHelper.query("bos_adminorg", "id", new QFilter("id", "in", List.of()).toArray()).size());
        assertEquals(1, DeleteServiceHelper.delete("bos_adminorg", new QFilter("number", "=", "q02-a" + RUN).and(new QFilter("name", "!=", null)).toArray()));
    }
}
