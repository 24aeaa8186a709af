/*
 * Integration tests of expression evaluation against saved bills of form nctest_expr. A shell
 * script starts a local PostgreSQL, and then two bills and a query-form-record rule are saved
 * once. Each test calls a runtime service through NoCodeHost.invoke with a WfExpressionBillCtx
 * that names the form, the bill id and the expression. The formula, condition, date and error
 * tests read the stored fields of the first bill. The default-value test builds an unsaved
 * BillModel and asks the default-value service for fixed, formula and queried values.
 */
package kd.bos.nocode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.formula.excel.FormulaException;
import kd.bos.host.NoCodeHost;
import kd.bos.mvc.bill.BillModel;
import kd.bos.nocode.wf.WfExpressionBillCtx;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Formulas and conditions over a bill's fields (by-name NoCodeRuntimeService), a new bill's field default (NoCodeDefValueCalculatorService). */
class ExpressionServicesTest {

    /**
     * Form key shared by the saved bills, the rule's formid and the rule's relationFormId.
     */
    private static final String FORM = "nctest_expr";
    private static Object billId;
    private static Object lowId;

    @BeforeAll
    static void data() throws Exception {
        // The script must exit with 0; any other status fails the class before any data is saved.
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FORM);
        bill.set("billno", "E-1");
        bill.set("title", "abc");
        bill.set("amount", new BigDecimal("12.50"));
        bill.set("qty", 3);
        bill.set("level", "high");
        bill.set("orderdate", java.sql.Date.valueOf("2024-03-05"));
        DynamicObject low = BusinessDataServiceHelper.newDynamicObject(FORM);
        low.set("billno", "E-2");
        low.set("title", "low one");
        low.set("level", "low");
        // 设计器建的表单的列有十位小数
        low.set("amount", new BigDecimal("0.0000000000"));
        SaveServiceHelper.save(new DynamicObject[]{bill, low});
        // Primary keys exist only after the save call, so they are read after it.
        billId = bill.getPkValue();
        lowId = low.getPkValue();
        // 查询表单记录规则：新单据的 title 取 level 与其相同的最新记录的 title
        BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
        // Removes this form's earlier rules with raw SQL, so that only the rule saved below
        // matches when defaults for nctest_expr are computed on reruns.
        DB.execute(DBRoute.of("sys"), "delete from t_nocode_rule where fformid = ?", new Object[]{FORM});
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
        rule.set("formid", FORM);
        rule.set("ruletype", "1");
        rule.set("affectfldkeys", "title");
        // The ${model.level} placeholder is written literally into the JSON and is resolved only
        // when the rule is evaluated against a bill model; top is 1 and sortInfos is empty.
        rule.set("expression", "{\"valueType\":2,\"value\":{\"relationFormId\":\"" + FORM + "\",\"top\":\"1\",\"sortInfos\":[],"
                + "\"filterInfos\":[{\"fieldName\":\"level\",\"compareType\":\"EQ\",\"value\":[{\"fieldValue\":\"${model.level}\"}]}],"
                + "\"result\":[{\"sourceField\":\"title\",\"targetField\":\"title\"}]}}");
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    private static Object call(String method, String expression) {
        // Every call through this helper evaluates against the first bill; tests that need another
        // bill build their own WfExpressionBillCtx.
        return NoCodeHost.invoke("NoCodeRuntimeService", method, new WfExpressionBillCtx(FORM, billId, expression, null));
    }

    @Test
    void formulaOverBillFields() {
        String formula = "${model.amount} * ${model.qty} + 1";
        // checkExpression returns null when the formula both parses and evaluates.
        assertNull(call("checkExpression", formula));
        // Worked value: 12.50 * 3 + 1 = 38.50; compareTo is used because BigDecimal.equals would
        // reject 38.50 against 38.5 on scale.
        assertEquals(0, new BigDecimal("38.5").compareTo((BigDecimal) call("getExpressionValue", formula)));
        // 文本字段加引号后与文本相连
        assertEquals("abc-high", call("getExpressionValue", "${model.title} & '-' & ${model.level}"));
        // 小数 0 按字段的小数位数代入（不是 0E-10）
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) NoCodeHost.invoke("NoCodeRuntimeService", "getExpressionValue",
                new WfExpressionBillCtx(FORM, lowId, "${model.amount} + 1", null))));
        // 文本中的单引号按文字代入，公式已给变量加引号时也一样
        DynamicObject quoted = BusinessDataServiceHelper.newDynamicObject(FORM);
        // A third bill whose title holds an apostrophe.
        quoted.set("billno", "E-3");
        quoted.set("title", "it's");
        SaveServiceHelper.save(new DynamicObject[]{quoted});
        // Both forms must give it's-, the bare variable and the variable already wrapped in
        // quotes, so the substituted apostrophe must not end the string literal in either.
        for (String expression : new String[]{"${model.title} & '-'", "'${model.title}' & '-'"}) {
            assertEquals("it's-", NoCodeHost.invoke("NoCodeRuntimeService", "getExpressionValue",
                    new WfExpressionBillCtx(FORM, quoted.getPkValue(), expression, null)));
        }
    }

    @Test
    void conditionOverBillFields() {
        // FormulaFilterBuilder 生成的形式：(f = ('v'))、(f in ('a','b'))、containsAll("a,b", f)
        assertEquals(true, call("getConditionExpressionValue",
                "(${model.title} = ('abc')) and (${model.level} in ('high','low')) and containsAll(\"high,mid\", ${model.level})"));
        // amount 12.50 > 20 is false, so the whole or expression is false only if
        // notAllContains("high", high) is also false.
        assertEquals(false, call("getConditionExpressionValue",
                "(${model.amount} > (20)) or notAllContains(\"high\", ${model.level})"));
    }

    /**
     * The stored date 2024-03-05 gives YEAR 2024, and DAYS(date, '2024-03-01') = 4 shows that DAYS
     * subtracts its second argument from its first.
     */
    @Test
    void dateFieldsInADateFormulaAreWrappedInDate() {
        // 表达式含日期函数时日期字段值包成 DATE('...')，可与日期比较
        assertEquals(true, call("getConditionExpressionValue",
                "YEAR(${model.orderdate}) = 2024 and ${model.orderdate} = DATE(2024, 3, 5) and DAYS(${model.orderdate}, '2024-03-01') = 4"));
    }

    @Test
    void badFormulaGivesTheCodesError() {
        // An unclosed parenthesis comes back as the message string 公式错误; checkExpression does not
        // throw.
        assertEquals("公式错误", call("checkExpression", "${model.amount} * (${model.qty} +"));
        // qty is 3, so qty - 3 is zero and the evaluator's message is returned, which shows that
        // checkExpression evaluates and does not only parse.
        assertEquals("division by zero", call("checkExpression", "${model.amount} / (${model.qty} - 3)"));
        // Where checkExpression returns a message, getExpressionValue throws FormulaException
        // instead.
        assertThrows(FormulaException.class, () -> call("getExpressionValue", "${model.amount} *"));
        // tryGetExpressionValue 计算失败时返回表达式本身
        assertEquals("12.50 * ", call("tryGetExpressionValue", "${model.amount} * "));
    }

    @Test
    void defaultValueOfAFieldOnANewBill() {
        // The model is new and unsaved, so formula variables come from the data entity set below
        // and not from the database.
        MainEntityType type = EntityMetadataCache.getDataEntityType(FORM);
        BillModel model = new BillModel(type);
        model.createNewData();
        model.getDataEntity().set("amount", new BigDecimal("12.50"));
        model.getDataEntity().set("qty", 2);
        DynamicProperty title = (DynamicProperty) type.getProperty("title");
        // valueType 1 evaluates the formula against the model: 12.50 * 2 = 25.
        Object formula = NoCodeHost.invoke("NoCodeDefValueCalculatorService", "getValue", model, model.getDataEntity(), title, 0,
                "{\"valueType\":1,\"value\":\"${model.amount} * ${model.qty}\"}");
        assertEquals(0, new BigDecimal("25").compareTo((BigDecimal) formula));
        // valueType 0 returns its value text unchanged.
        assertEquals("固定", NoCodeHost.invoke("NoCodeDefValueCalculatorService", "getValue", model, model.getDataEntity(), title, 0,
                "{\"valueType\":0,\"value\":\"固定\"}"));
        // 查询表单记录：过滤条件中的 ${model.level} 取新单据的值（最新的 low 记录不取）
        model.getDataEntity().set("level", "high");
        // The JSON carries only valueType 2 and no value, yet the result is abc, which comes from
        // the rule saved in data(); the bill with level low and the one with no level do not match
        // high.
        assertEquals("abc", NoCodeHost.invoke("NoCodeDefValueCalculatorService", "getValue", model, model.getDataEntity(), title, 0,
                "{\"valueType\":2}"));
        // 不是 json 的默认值原样返回
        assertEquals("plain", NoCodeHost.invoke("NoCodeDefValueCalculatorService", "getValue", model, model.getDataEntity(), title, 0, "plain"));
        // 查询表单记录取单选关联单据的字段；多选关联的记录已删除时不取，其余照取
        DynamicObject acme = BusinessDataServiceHelper.newDynamicObject("test_filter_customer");
        acme.set("name", "ACME");
        DynamicObject gone = BusinessDataServiceHelper.newDynamicObject("test_filter_customer");
        SaveServiceHelper.save(new DynamicObject[]{acme, gone});
        // The second customer's row is deleted by SQL after it is saved, so its id no longer
        // resolves to a record.
        DB.execute(DBRoute.of("sys"), "delete from t_test_filter_customer where fid = ?", new Object[]{gone.getPkValue()});
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("test_filter_order");
        order.set("title", "expr-" + acme.getPkValue());
        order.set("customer", acme);
        // The multi-select field holds only the deleted customer's id, as a string.
        order.set("customers", String.valueOf(gone.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[]{order});
        // The result has only title: customer.name gives ACME, while customers.name finds no live
        // record, so no level entry appears. The title filter embeds acme's id so that it matches
        // only this run's order.
        assertEquals(java.util.Map.of("title", "ACME"), NoCodeHost.invoke("NoCodeDefValueCalculatorService", "getQueryFormRecord",
                "{\"valueType\":2,\"value\":{\"relationFormId\":\"test_filter_order\",\"top\":\"1\",\"sortInfos\":[],"
                + "\"filterInfos\":[{\"fieldName\":\"title\",\"compareType\":\"EQ\",\"value\":[{\"fieldValue\":\"expr-" + acme.getPkValue() + "\"}]}],"
                + "\"result\":[{\"sourceField\":\"customers.name\",\"targetField\":\"level\"},{\"sourceField\":\"customer.name\",\"targetField\":\"title\"}]}}",
                null, model));
    }
}
