/*
 * Evaluates in-form formulas such as calculated-field defaults. getExpressionValue points the row
 * model at the active row, has replaceModelField inline each ${model.field} placeholder as a
 * literal read from that row, then parses the remaining text and collects values for the engine's
 * other variables from the same row model. It then binds only the called function names to the
 * no-code function library and runs the formula engine. Both the placeholder values and the
 * variable values come from whichever row was set first.
 */
package kd.bos.nocode.expression;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.ExprFuncCreator;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.utils.FuncUtil;

/**
 * 计算字段默认值等表单内公式：${model.字段} 取当前行（否则单据头）的值，再由公式引擎计算
 */
public final class NoCodeCalcExprParser {

    private NoCodeCalcExprParser() {
    }

    public static Object getExpressionValue(ExpressionParameter parameter) {
        RowDataModel rowModel = parameter.getRowModel();
        // Must precede the replacement and the variable lookup, since both read values through the
        // row model's current row.
        rowModel.setRowContext(parameter.getActiveRow());
        String expression = replaceModelField(parameter.getExpression(), rowModel);
        // A null expression, or one that is blank after replacement, yields null without reaching
        // the engine.
        if (expression == null || expression.trim().isEmpty()) {
            return null;
        }
        Expr expr = FormulaEngine.parseFormula(expression);
        Map<String, Object> vars = new HashMap<>();
        for (String var : FormulaEngine.extractVariables(expression)) {
            // Names the row model cannot resolve are left out of vars instead of failing the whole
            // evaluation.
            try {
                vars.put(var, rowModel.getValue(var));
            } catch (RuntimeException e) {
                // 不是字段（如函数名），由引擎判断
            }
        }
        UDFunctionVisitor visitor = new UDFunctionVisitor();
        expr.accept(visitor);
        // Only function names that appear in the parsed expression are turned into functions.
        BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(new HashSet<>(visitor.getFuncNames()),
                FuncUtil.getNoCodeFuncLib(), null);
        return FormulaEngine.execExcelFormula(expr, vars, functions);
    }

    /** ${model.字段} 换为字段值：数值原样，空为 null，其余加单引号 */
    private static String replaceModelField(String expression, RowDataModel rowModel) {
        if (expression == null) {
            return null;
        }
        // Group 1 of the pattern is the field name passed to the row model.
        Matcher m = WfConsts.varModelPattern.matcher(expression);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = rowModel.getValue(m.group(1));
            String text;
            // Null and the empty string both become the bare literal null.
            if (value == null || "".equals(value)) {
                text = "null";
            } else if (value instanceof Number) {
                // Going through BigDecimal avoids scientific notation: a Double 1.0E10 becomes
                // 10000000000, and 12.50 stays 12.50.
                text = new BigDecimal(value.toString()).toPlainString();
            } else {
                // Text is quoted and inner single quotes are doubled, e.g. O'Brien becomes
                // 'O''Brien'.
                text = "'" + value.toString().replace("'", "''") + "'";
            }
            // quoteReplacement keeps a $ or backslash in a value from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
