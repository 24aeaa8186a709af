/*
 * Tests the rule services called by name through NoCodeHost (genRule, listConfig, copyRules) and
 * the department user query of UserServiceQueryImpl. Before any test, data() needs
 * stubs/postgres.sh to exit with 0. It then clears rows left by earlier runs, by fixed ids and
 * form ids. Finally it saves departments D1 (9001, under 100000) and D2 (9002, under D1), and
 * users u91 (in charge of D1), u92 (in D2) and u93 (no department). The user tests read only that
 * data, while the rule tests write rules for nctest forms.
 */
package kd.bos.nocode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.host.NoCodeHost;
import kd.bos.nocode.constant.TemplateTypeEnum;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.service.sys.common.UserServiceQueryImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Rules by the by-name NoCodeRuleService, and users of a department through UserServiceQueryImpl. */
class RuleAndUserServicesTest {

    /**
     * Form whose rules are generated, listed and copied; its id also appears inside an expression,
     * where copying must swap it for DST.
     */
    private static final String SRC = "nctest_stat";
    /**
     * Target form of copyRules; data() clears its rules so the copied names can be compared
     * exactly.
     */
    private static final String DST = "nctest_order";

    @BeforeAll
    static void data() throws Exception {
        // A non-zero exit of the database script fails the whole class here, before any row is
        // touched.
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
        BusinessDataServiceHelper.newDynamicObject("bos_user");
        BusinessDataServiceHelper.newDynamicObject("bos_adminorg");
        // Clears the rules of both forms left by earlier runs, so the name set and the count of
        // three SRC rules in copyRulesToAnotherForm start from nothing.
        DB.execute(DBRoute.of("sys"), "delete from t_nocode_rule where fformid in (?, ?)", new Object[]{SRC, DST});
        // Removes the rows saved below by their fixed ids so a rerun can save the same ids; user
        // positions go first, then users, then the two departments.
        DB.execute(DBRoute.of("sys"), "delete from t_sec_userposition where fid in (91, 92, 93)", new Object[0]);
        DB.execute(DBRoute.of("sys"), "delete from t_sec_user where fid in (91, 92, 93)", new Object[0]);
        DB.execute(DBRoute.of("sys"), "delete from t_org_org where fid in (9001, 9002)", new Object[0]);
        // D1 must be saved before D2 is built, because org() loads the parent by id from storage;
        // building D2 first would find no stored 9001.
        DynamicObject d1 = org(9001L, "D1", 100000L);
        SaveServiceHelper.save(new DynamicObject[]{d1});
        DynamicObject d2 = org(9002L, "D2", 9001L);
        SaveServiceHelper.save(new DynamicObject[]{d2});
        // u91 is in charge of D1 and is its only manager; u92 sits in D2, a child of D1; u93 gets
        // no department row at all.
        SaveServiceHelper.save(new DynamicObject[]{user(91L, "u91", d1, true), user(92L, "u92", d2, false), user(93L, "u93", null, false)});
    }

    /**
     * Builds an unsaved admin org whose number doubles as its name; the parent comes from
     * loadSingle, so it must already be stored.
     */
    private static DynamicObject org(long id, String number, long parent) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_adminorg");
        org.set("id", id);
        org.set("number", number);
        org.set("name", number);
        org.set("parent", BusinessDataServiceHelper.loadSingle(parent, "bos_adminorg"));
        return org;
    }

    /**
     * Builds an unsaved user; the phone is the fixed prefix plus the id, so id 91 gives 138000091.
     */
    private static DynamicObject user(long id, String number, DynamicObject dpt, boolean incharge) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", id);
        user.set("number", number);
        user.set("name", number);
        user.set("gender", "1");
        user.set("phone", "1380000" + id);
        user.set("usertype", ",1,");
        user.set("enable", "1");
        // A null department leaves the entry empty, which is how u93 ends up with no department.
        if (dpt != null) {
            DynamicObject row = user.getDynamicObjectCollection("entryentity").addNew();
            row.set("dpt", dpt);
            row.set("isincharge", incharge);
        }
        return user;
    }

    /**
     * Runs genRule with the raw input and a rule type; callers cast the result to DynamicObject or
     * expect null, and refusals surface as exceptions.
     */
    private static Object rule(Map<String, Object> data, int type) {
        return NoCodeHost.invoke("NoCodeRuleService", "genRule", data, type);
    }

    /**
     * Input for a form rule on SRC: the precondition tests title with a value referring to
     * ${model.note}, and the true action names amount plus a list of level and customer.
     */
    private static Map<String, Object> formRule(String name) {
        Map<String, Object> data = new HashMap<>();
        data.put("formId", SRC);
        data.put("name", name);
        // Parsed by fastjson, so the precondition arrives as a JSONArray of JSONObject, unlike the
        // trueAction below.
        data.put("preCondition", JSON.parseArray("[{\"fieldName\":\"title\",\"value\":[{\"fieldValue\":\"${model.note}\"}]}]"));
        // as the platform hands them over: plain Java lists and maps
        data.put("trueAction", List.of(Map.of("fieldName", "amount"), Map.of("fieldName", new ArrayList<>(List.of("level", "customer")))));
        return data;
    }

    @Test
    void generateFormRule() {
        // Type 2 makes a form rule: depfldkeys gathers title from the condition and note from the
        // ${model.note} reference, and affectfldkeys flattens amount and the level, customer list
        // in order.
        DynamicObject rule = (DynamicObject) rule(formRule("必填规则"), 2);
        assertEquals("title,note", rule.getString("depfldkeys"));
        assertEquals("amount,level,customer", rule.getString("affectfldkeys"));
        assertEquals("0", rule.getString("ruletype"));
        assertEquals(SRC, rule.getString("formid"));
    }

    @Test
    void ruleNamesAreChecked() {
        // A 14-character name is refused with "name is too long", while the 4-character and
        // 1-character names used elsewhere pass.
        assertTrue(assertThrows(Exception.class, () -> rule(formRule("一个超过了十二个字的规则名称"), 2)).toString().contains("name is too long"));
        Map<String, Object> biz = new HashMap<>();
        biz.put("formId", SRC);
        biz.put("fieldKey", "note");
        // A relation rule (valueType 2) whose value has no filterInfos is refused for type 1.
        biz.put("ruleInfo", "{\"valueType\":2,\"ruleName\":\"关联\",\"value\":{\"relationFormId\":\"" + DST + "\"}}");
        assertTrue(assertThrows(Exception.class, () -> rule(biz, 1)).toString().contains("filterInfos is null"));
        // Type 3 yields null rather than a rule.
        assertNull(rule(formRule("x"), 3));
    }

    @Test
    @SuppressWarnings("unchecked")
    void listRuleFields() {
        Map<String, Object> ret = (Map<String, Object>) NoCodeHost.invoke("NoCodeRuleService", "listConfig", SRC);
        Map<String, Object> row = ((List<Map<String, Object>>) ((Map<String, Object>) ret.get("data")).get("rows")).get(0);
        assertEquals("统计单", row.get("formName"));
        // Collectors.toMap throws on a repeated field number, so a duplicate field in the config
        // also fails the test.
        Map<String, String> names = ((List<Map<String, Object>>) row.get("listItemConfig")).stream()
                .collect(Collectors.toMap(e -> (String) e.get("number"), e -> (String) e.get("name")));
        assertEquals("标题", names.get("title"));
        assertEquals("客户", names.get("customer"));
    }

    @Test
    void copyRulesToAnotherForm() {
        Map<String, Object> biz = new HashMap<>();
        biz.put("formId", SRC);
        biz.put("fieldKey", "note");
        // The SRC id inside the quoted literal is the part copyRules must rewrite to DST.
        biz.put("ruleInfo", "{\"valueType\":1,\"value\":\"${model.title.value} + '" + SRC + "'\"}");
        // genRule returns an unsaved expression rule named after its field key; it is saved
        // together with the two rules built below.
        DynamicObject exprRule = (DynamicObject) rule(biz, 1);
        assertEquals("note", exprRule.getString("affectfldkeys"));
        // A relation rule to nctest_customer; a plain copy keeps it, unlike the template copy in
        // the next test.
        DynamicObject related = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
        related.set("name", "关联其他表单");
        related.set("formid", SRC);
        related.set("ruletype", "1");
        related.set("expression", "{\"valueType\":2,\"value\":{\"relationFormId\":\"nctest_customer\"}}");
        // a form rule: its expression is the array of its conditions
        DynamicObject formRule = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
        formRule.set("name", "表单规则");
        formRule.set("formid", SRC);
        formRule.set("ruletype", "0");
        formRule.set("expression", "[{\"fieldName\":\"title\",\"compareType\":\"!=\"}]");
        SaveServiceHelper.save(new DynamicObject[]{exprRule, related, formRule});

        NoCodeHost.invoke("NoCodeRuleService", "copyRules", SRC, DST);
        // Loads the DST rules sorted by name, reading only the listed fields.
        DynamicObject[] copies = BusinessDataServiceHelper.load("bos_nocode_rule", "id,name,formid,expression,creater",
                new QFilter("formid", "=", DST).toArray(), "name");
        assertEquals(Set.of("note", "关联其他表单", "表单规则"), names(copies));
        String copied = Arrays.stream(copies).filter(c -> "note".equals(c.getString("name"))).findFirst().get().getString("expression");
        // Only the form id in the expression changes; the ${model.title.value} reference stays as
        // it was.
        assertEquals("{\"valueType\":1,\"value\":\"${model.title.value} + '" + DST + "'\"}", copied);
        // The source keeps its three rules, so copying leaves SRC untouched.
        assertEquals(3, BusinessDataServiceHelper.load("bos_nocode_rule", "id", new QFilter("formid", "=", SRC).toArray()).length);
    }

    @Test
    void formTemplateSkipsRulesOfFormsOutsideTheApp() {
        // Both rules are built before the delete below; they are not stored yet, so the delete
        // cannot remove them.
        DynamicObject related = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
        related.set("name", "模板关联");
        related.set("formid", "nctest_leave");
        related.set("expression", "{\"valueType\":2,\"value\":{\"relationFormId\":\"nctest_customer\"}}");
        DynamicObject plain = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
        plain.set("name", "模板表达式");
        plain.set("formid", "nctest_leave");
        plain.set("expression", "{\"valueType\":1,\"value\":\"${model.nctest_leave}\"}");
        DB.execute(DBRoute.of("sys"), "delete from t_nocode_rule where fformid in ('nctest_leave', 'nctest_print')", new Object[0]);
        SaveServiceHelper.save(new DynamicObject[]{related, plain});

        // With TemplateTypeEnum.FORM the relation rule is not copied, and the source form id
        // inside ${model.…} is swapped for nctest_print.
        NoCodeHost.invoke("NoCodeRuleService", "copyRules", "nctest_leave", "nctest_print", TemplateTypeEnum.FORM);
        DynamicObject[] copies = BusinessDataServiceHelper.load("bos_nocode_rule", "id,name,expression",
                new QFilter("formid", "=", "nctest_print").toArray());
        assertEquals(Set.of("模板表达式"), names(copies));
        assertEquals("{\"valueType\":1,\"value\":\"${model.nctest_print}\"}", copies[0].getString("expression"));
    }

    /**
     * A sorted set, so comparisons with Set.of ignore load order.
     */
    private static Set<String> names(DynamicObject[] rules) {
        Set<String> names = new TreeSet<>();
        for (DynamicObject r : rules) {
            names.add(r.getString("name"));
        }
        return names;
    }

    /**
     * Calls UserServiceQueryImpl directly, with no HTTP, on a request shaped like
     * /v2/app/common/user; deptId is the only query-string parameter and the body is an empty map.
     */
    private static RestApiServiceData<RestApiQueryResult> users(String deptId) {
        RestApiQueryParam param = new RestApiQueryParam();
        param.setAppNumber("app");
        param.setFormId("common");
        param.getRequest().setUrl("/v2/app/common/user");
        param.getRequest().setFullRequestUrl("/v2/app/common/user");
        param.getRequest().setFormId("common");
        Map<String, String> q = new HashMap<>();
        q.put("deptId", deptId);
        param.getRequest().setHttpQueryString(q);
        param.getRequest().setData(new HashMap<>());
        // one page for all users, however many earlier runs left in the database
        param.setPage_size(10000);
        return new UserServiceQueryImpl().execute(param);
    }

    private static Set<Object> numbers(RestApiServiceData<RestApiQueryResult> data) {
        // A failed query stops the test here with the service's message instead of failing later
        // on a missing response.
        assertTrue(data.isStatus(), data.getMessage());
        return data.getResponse().getData().getRows().stream().map(e -> e.get("number")).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    @SuppressWarnings("unchecked")
    void usersOfADepartment() {
        // 9001 also returns u92, whose department D2 lies under D1, so users of child departments
        // are included.
        RestApiServiceData<RestApiQueryResult> data = users("9001");
        assertEquals(Set.of("u91", "u92"), numbers(data));
        List<Map<String, Object>> managers = (List<Map<String, Object>>) data.getResponse().getData().getExtra().get("managers");
        // Only u91 has isincharge set; ids go through Number.longValue so any numeric type
        // compares with 91L.
        assertEquals(List.of(91L), managers.stream().map(e -> ((Number) e.get("id")).longValue()).collect(Collectors.toList()));
        Map<String, Object> u91 = data.getResponse().getData().getRows().stream().filter(e -> "u91".equals(e.get("number"))).findFirst().get();
        // orgs is read as a Collection and copied to a List to take its first entry, the one for
        // D1.
        assertEquals("D1", ((List<Map<String, Object>>) List.copyOf((java.util.Collection<Map<String, Object>>) u91.get("orgs"))).get(0).get("orgNum"));
        // 9002 returns only u92: users of the parent D1 are not included.
        assertEquals(Set.of("u92"), numbers(users("9002")));
    }

    @Test
    void usersWithoutDepartment() {
        // noOrg lists users without a department, u93 and administrator among them, and leaves out
        // u91.
        Set<Object> noOrg = numbers(users("noOrg"));
        assertTrue(noOrg.contains("u93") && noOrg.contains("administrator") && !noOrg.contains("u91"), noOrg.toString());
        assertTrue(numbers(users("externalUserType")).isEmpty());
        assertTrue(numbers(users("externalUserType2")).isEmpty(), "an external user type of its own");
        // Under 100000, the parent of D1, all three saved users are expected, u93 included.
        assertTrue(numbers(users("100000")).containsAll(Set.of("u91", "u92", "u93")));
    }
}
