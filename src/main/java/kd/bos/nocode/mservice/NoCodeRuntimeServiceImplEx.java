/*
 * Evaluates no-code formula expressions at runtime and builds notification text from bill records.
 * The bill record is loaded once and cached in the context's custom parameters under the entity
 * number. Model placeholders such as ${model.field} are replaced with values from that map, and
 * disp wrappers nested inside aggregate functions are stripped. The resulting text is parsed by
 * FormulaEngine, its variables are bound from the context, and it runs with user-defined functions
 * drawn from the no-code function library. replaceModelField returns a tuple whose true flag means
 * the result is already final, so the engine is skipped. Filter JSON from the front end is also
 * turned into one combined QFilter.
 */
package kd.bos.nocode.mservice;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.ExprFuncCreator;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.express.NoCodeExpBillCtx;
import kd.bos.nocode.express.NoCodeExpCtx;
import kd.bos.nocode.expression.NoCodeExpressionContextAdapterEx;
import kd.bos.nocode.ext.constant.ValueMapItemVO;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.func.AggregateFuncEnum;
import kd.bos.nocode.func.ContainsAllFunc;
import kd.bos.nocode.func.NotAllContainsFunc;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.filter.impl.RestApiFilterBuilder;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.FuncUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.nocode.NoCodeRuntimeServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * NoCodeRuntimeService 运行时功能
 *
 */
public class NoCodeRuntimeServiceImplEx extends NoCodeRuntimeServiceImpl {
    protected static final Log logger = LogFactory.getLog(NoCodeRuntimeServiceImplEx.class);

    //region tracer
    private static final String SPAN_TYPE_FORMULA = "nocode_formula";
    private static final String SPAN_NAME_GETEXPRESSIONVALUE = "NoCodeRuntimeServiceImpl.getExpressionValue";
    private static final String SPAN_PARAM_EXPRESSION = "expression";
    private static final String SPAN_PARAM_CTX = "ctx";
    private static final String SPAN_PARAM_RESULT = "result";

    //endregion

    private static final String INFO_PATTERN_IN_NEST = "(%s)\\(\\s*%s\\((.+?)\\)\\s*\\)";
    
    /**
     * Matches a whole disp(...) call whose arguments may hold parentheses nested up to two levels
     * deep, e.g. disp(sum(a(b)),''); deeper nesting is not matched as one call.
     */
    private static final String INFO_PATTERN_DISP = "(disp\\((?:[^()]|\\((?:[^()]|\\([^()]*\\))*\\))*\\))";

    /**
     * Runs a full evaluation only to detect errors: null means the expression evaluated, "公式错误"
     * covers parse failures, and any other FormulaException returns the engine's message; other
     * exception types propagate to the caller.
     */
    @Override
    public String checkExpression(NoCodeExpCtx ctx) {
        try {
            this.getExpressionValue(ctx);
            return null;
        } catch (FormulaException e) {
            logger.warn(e);
            String message = e.getMessage();
            if (message.contains("parse error") || e.getCause() instanceof ParseException) {
                return "公式错误";
            }
            return message;
        }
    }

    /**
     * Returns the context's expression unchanged; being protected, a subclass can override it.
     */
    protected String mockExpression(NoCodeExpCtx ctx) {
        String expression = ctx.getExpression();
        return expression;
    }

    /**
     * Library from which user-defined functions are resolved by name for every evaluation path in
     * this class; overridable by subclasses.
     */
    protected FunctionManage getFuncLib() {
        return FuncUtil.getNoCodeFuncLib();

    }

    //region 表达式执行
    protected Tuple<Boolean, String> prepareExpressionEx(NoCodeExpCtx ctx, boolean isCondition) {
        // Single preprocessing hook shared by both evaluation paths; overriding it changes
        // placeholder substitution for value and condition evaluation alike.
        return this.replaceModelField(ctx, isCondition);
    }

    /**
     * Lenient evaluation with the DEFAULT context type: parse and execution errors are logged and
     * the substituted expression text is returned instead of a value, so callers cannot tell a
     * failure from a string result. Errors raised during substitution are not caught here.
     */
    public Object tryGetExpressionValue(NoCodeExpCtx ctx) {
        Tuple<Boolean, String> tuple = prepareExpressionEx(ctx, false);
        // A true flag means substitution already produced the final value (null for a blank
        // expression, or a bare placeholder's value), so the engine is not run.
        if (tuple.item1) {
            return tuple.item2;
        }
        String expression = tuple.item2;
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        try {
            Expr expr = FormulaEngine.parseFormula(expression);
            String[] vars = FormulaEngine.extractVariables(expression);
            // Sorting only fixes the order in which getVarValue is called; the map is keyed by
            // name, so the bindings are the same either way.
            Arrays.sort(vars);
            Map<String, Object> engineCtx = new HashMap<>(vars.length);
            for (int i = 0; i < vars.length; i++) {
                String var = vars[i];
                Object varValue = ctx.getVarValue(var);
                // Each raw context value passes through formatVarValue before binding, so the
                // engine sees the formatted value, not the stored one.
                varValue = formatVarValue(varValue, ctx);
                engineCtx.put(var, varValue);
            }
            // The visitor collects the function names the parsed expression actually calls, so
            // only those functions are created from the library.
            UDFunctionVisitor funVisitor = new UDFunctionVisitor();
            expr.accept(funVisitor);
            Set<String> funcs = new HashSet<>();
            funcs.addAll(funVisitor.getFuncNames());
            NoCodeExpressionContextAdapterEx expContext = new NoCodeExpressionContextAdapterEx(ctx, WfConsts.ExpressionCtxType.DEFAULT);

            BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(funcs, getFuncLib(), expContext);
            Object result = FormulaEngine.execExcelFormula(expr, engineCtx, functions);

            // Tracing is recorded only when real-time tracing is on; the span captures the final
            // expression text, the context and the result.
            if (EntityTracer.isRealtime()) {
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE)) {
                    span.addTag(SPAN_PARAM_EXPRESSION, expression);
                    span.addLocaleTag(SPAN_PARAM_CTX, ctx);
                    span.addLocaleTag(SPAN_PARAM_RESULT, result);
                }
            }

            return result;

        } catch (Exception e) {
            logger.warn(e);
            logger.debug("expression:" + expression);
            return expression;
        }
    }

    @Override
    public Object getExpressionValue(NoCodeExpCtx ctx) throws KDException {
        // Strict variant: failures during parsing or execution propagate as exceptions instead of
        // being turned into text.
        return innerGetExpressionValue(ctx, false);
    }

    /**
     * isCondition selects the CONDITION context type and turns on null substitution for empty
     * fields in null-check conditions; otherwise the flow matches tryGetExpressionValue.
     */
    private Object innerGetExpressionValue(NoCodeExpCtx ctx, boolean isCondition) throws KDException {
        Tuple<Boolean, String> tuple = prepareExpressionEx(ctx, isCondition);
        if (tuple.item1) {
            return tuple.item2;
        }
        String expression = tuple.item2;
        logger.debug("expression: {}", expression);
        if (StringUtils.isBlank(expression)) {
            return null;
        }

        Expr expr = FormulaEngine.parseFormula(expression);
        String[] vars = FormulaEngine.extractVariables(expression);
        Arrays.sort(vars);
        Map<String, Object> engineCtx = new HashMap<>(vars.length);
        for (int i = 0; i < vars.length; i++) {
            String var = vars[i];
            Object varValue = ctx.getVarValue(var);
            varValue = formatVarValue(varValue, ctx);
            engineCtx.put(var, varValue);
        }
        UDFunctionVisitor funVisitor = new UDFunctionVisitor();
        expr.accept(funVisitor);
        Set<String> funcs = new HashSet<>();
        funcs.addAll(funVisitor.getFuncNames());
        NoCodeExpressionContextAdapterEx expContext = new NoCodeExpressionContextAdapterEx(ctx,
                isCondition ? WfConsts.ExpressionCtxType.CONDITION : WfConsts.ExpressionCtxType.DEFAULT);

        // Only this path adds ContainsAll and NotAllContains to the library, each bound to this
        // call's context; the other evaluation paths in this class do not add them.
        FunctionManage funcLib = getFuncLib();
        BOSUDFunction containsAllFunc = new ContainsAllFunc(expContext);
        BOSUDFunction notAllContainsFunc = new NotAllContainsFunc(expContext);
        funcLib.addFunc(containsAllFunc.getName(), containsAllFunc);
        funcLib.addFunc(notAllContainsFunc.getName(), notAllContainsFunc);

        BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(funcs, funcLib, expContext);
        // Parsing and function creation sit outside this try, so their errors propagate without an
        // error span; only execution failures are traced.
        try {
            Object result = FormulaEngine.execExcelFormula(expr, engineCtx, functions);

            if (EntityTracer.isRealtime()) {
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE)) {
                    span.addTag(SPAN_PARAM_EXPRESSION, expression);
                    span.addLocaleTag(SPAN_PARAM_CTX, ctx);
                    span.addLocaleTag(SPAN_PARAM_RESULT, result);
                }
            }

            return result;
        } catch (RuntimeException e) {
            logger.warn(e);
            logger.debug("expression:" + expression);

            // Unlike the success path, the error span is created without checking isRealtime, so
            // execution failures are recorded whenever tracing is available.
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE)) {
                span.addLocaleTag(SPAN_PARAM_EXPRESSION, expression);
                span.addLocaleTag(SPAN_PARAM_CTX, ctx);

                span.throwException(e);
            }

            // The original exception is rethrown so callers of getExpressionValue and
            // getConditionExpressionValue see the engine's error.
            throw e;
        }
    }

    /**
     * 无替换的表达式计算
     * @param ctx
     * @param expression
     * @param ctxType
     * @return
     */
    private Object innterGetExpressionValueWithoutReplace(NoCodeExpCtx ctx, String expression, WfConsts.ExpressionCtxType ctxType) {
        
        // Evaluates text that is already substituted, used for disp fragments in notifications.
        // The caller supplies the context type, and failures return the given text itself, exactly
        // as in tryGetExpressionValue.
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        try {
            Expr expr = FormulaEngine.parseFormula(expression);
            String[] vars = FormulaEngine.extractVariables(expression);
            Arrays.sort(vars);
            Map<String, Object> engineCtx = new HashMap<>(vars.length);
            for (int i = 0; i < vars.length; i++) {
                String var = vars[i];
                Object varValue = ctx.getVarValue(var);
                varValue = formatVarValue(varValue, ctx);
                engineCtx.put(var, varValue);
            }
            UDFunctionVisitor funVisitor = new UDFunctionVisitor();
            expr.accept(funVisitor);
            Set<String> funcs = new HashSet<>();
            funcs.addAll(funVisitor.getFuncNames());
            NoCodeExpressionContextAdapterEx expContext = new NoCodeExpressionContextAdapterEx(ctx, ctxType);
            BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(funcs, getFuncLib(), expContext);
            Object result = FormulaEngine.execExcelFormula(expr, engineCtx, functions);

            if (EntityTracer.isRealtime()) {
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE)) {
                    span.addTag(SPAN_PARAM_EXPRESSION, expression);
                    span.addLocaleTag(SPAN_PARAM_CTX, ctx);
                    span.addLocaleTag(SPAN_PARAM_RESULT, result);
                }
            }
            return result;
        } catch (Exception e) {
            logger.warn(e);
            logger.debug("expression:" + expression);
            return expression;
        }
    }
    
    /**
     * 加载单据数据并转换为Map，结果缓存在ctx的自定义参数中
     *
     * @param ctx
     * @param useFormatStringValue 有引用类型的属性时是否使用formatstringvalue的值
     * @return
     */
    private Map<String, Object> getDynamicObjectMap(NoCodeExpBillCtx ctx, boolean useFormatStringValue) {
        // The map is keyed by entity number alone, so every expression evaluated against the same
        // ctx reuses one load of the record.
        String entityNumber = ctx.getEntityNumber();
        Object businessKey = ctx.getPkId();
        Map<String, Object> map = (Map<String, Object>) ctx.getCustomParam().get(entityNumber);
        // An empty cached map is treated as missing, so a record that produced no fields is loaded
        // again on each call.
        if (map == null || map.isEmpty()) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
            // The selected property list from NcEntityTypeUtil always includes the primary key. It
            // is split on commas into a set so PropertyHandleUtil.toMap emits only those fields,
            // keyed by the ids used inside ${model.…}.
            String selectProperties = NcEntityTypeUtil.getSelectPropertiesIncludePkId(entityNumber);
            String[] splitFields = selectProperties.split(",");
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);
            map = PropertyHandleUtil.toMap(businessKey, entityNumber, "$", dynamicObject, selectSet, useFormatStringValue);
            ctx.getCustomParam().put(entityNumber, map);
        }
        return map;
    }

    /**
     * 替换消息内容中的${model.名称}与{model.名称}模式，并计算disp函数
     * @param ctx
     * @return
     */
    public String getNotifyExpression(NoCodeExpCtx ctx) {
        // Returns plain text, not an evaluated value; only disp calls inside the text are
        // computed.
        return this.replaceModelField2NotifyExp(ctx);
    }
    
    /**
     * 获取条件使用表达式的运行结果值
     *
     * @param ctx
     * @return
     * @throws KDException
     */
    @Override
    public boolean getConditionExpressionValue(NoCodeExpCtx ctx) throws KDException {
        // Any non-Boolean result, such as a number, string or null, counts as false; exceptions
        // from evaluation still propagate.
        Object expressionValue = innerGetExpressionValue(ctx, true);
        if (expressionValue instanceof Boolean) {
            return (Boolean) expressionValue;
        }

        return false;
    }

    /**
     * 替换表达中的模型字段值
     *
     * @param ctx
     * @return item1为true时item2即为结果值
     */
    protected Tuple<Boolean, String> replaceModelField(NoCodeExpCtx ctx, boolean isCondition) {
        // Blank input yields (true, null), which callers return directly as a null result.
        String expression = ctx.getExpression();
        if (StringUtils.isBlank(expression)) {
            return new Tuple<>(true, null);
        }

        // runtime专用处理
        expression = NcEntityTypeUtil.getRuntimeExpression(expression);
        //去除disp(sum($源单($源单字段)),'')
        expression = sureRemoveDispFunc(expression);
        // Only bill contexts have a record to read; other contexts skip substitution and return
        // (false, expression) after the disp cleanup.
        if (ctx instanceof NoCodeExpBillCtx) {
            Map<String, Object> dynamicObjectMap = getDynamicObjectMap((NoCodeExpBillCtx) ctx, false);

            Pattern pattern = WfConsts.varModelPattern;
            // The matcher scans the expression as it was before the loop. Because replace swaps
            // every occurrence, a placeholder that appears twice is fully handled on its first
            // match, and later matches change nothing.
            Matcher m = pattern.matcher(expression);

            BillEntityType dt = NcEntityTypeUtil.getMainEntityType(((NoCodeExpBillCtx) ctx).getEntityNumber());
            while (m.find()) {
                String modelVar = m.group();
                // Strips the wrapper to get the field id, e.g. ${model.amount} gives amount, which
                // is then looked up in the record map.
                String fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)\\}", "$1");

                // Placeholders whose field id is not in the record map stay in the text and reach
                // the engine as they are.
                if (dynamicObjectMap.containsKey(fieldId)) {
                    Object fieldValue = dynamicObjectMap.get(fieldId);

                    //条件表达式检查空值时，空字段值替换为null
                    if ((fieldValue == null || StringUtil.isEmptyString(fieldValue)
                            || CollectionUtil.isEmpty(fieldValue))
                            && isCondition && isCheckNullExp(expression)) {
                        // The quoted form is replaced before the bare form; otherwise '${model.a}'
                        // would become the string literal 'null'. Example: "'${model.a}' = null"
                        // with an empty a becomes "null = null".
                        expression = expression.replace("'" + modelVar + "'", "null");
                        expression = expression.replace(modelVar, "null");
                        continue;
                    }
                    String sFieldValue = fieldValue == null ? "" : fieldValue.toString();
                    // When getIdSuffixIndex finds an index, the field id is cut there to find the
                    // property; -1 means the id is used whole.
                    int idSuffixIndex = WfUtils.getIdSuffixIndex(fieldId);
                    //先排除id_
                    String propertyKey = idSuffixIndex == -1 ? fieldId : fieldId.substring(0, idSuffixIndex);
                    IDataEntityProperty property = dt.findProperty(propertyKey);

                    // Text, date-time and bill-reference values are inserted as quoted string
                    // literals, with dates optionally wrapped in DATE().
                    if (property != null && (property instanceof TextProp || property instanceof DateTimeProp
                            || property instanceof INoCodeRefBillProp)) {
                        //是文本类则加上'',${model.单行文本}->'bb'
                        sFieldValue = sureQuotation(sFieldValue, expression, modelVar, property instanceof DateTimeProp);
                    } else if (property instanceof ComboProp) {
                        String v = "";
                        // A combo value held as a list is shown by item names joined with commas,
                        // e.g. items named A and B give 'A,B'; other values use their plain text.
                        if (fieldValue instanceof List) {
                            List<ValueMapItemVO> combValue = (List<ValueMapItemVO>) fieldValue;
                            for (ValueMapItemVO valueMapItem : combValue) {
                                if (StringUtils.isNotBlank(v)) {
                                    v = v + ",";
                                }
                                v = v + valueMapItem.getName();
                            }
                        } else {
                            v = sFieldValue;
                        }
                        sFieldValue = sureQuotation(v, expression, modelVar, false);
                    } else if (property instanceof DecimalProp && StringUtils.isBlank(sFieldValue)) {
                        sFieldValue = "null";
                    } else if (property instanceof LongProp && StringUtils.isBlank(sFieldValue)) {
                        sFieldValue = "null";
                    } else if (property instanceof INoCodeRefBillProp && StringUtils.isBlank(sFieldValue)) {
                        sFieldValue = "null";
                    }
                    // Replaces every occurrence of this placeholder in the current text.
                    expression = expression.replace(modelVar, sFieldValue);
                    // If the whole expression is now just the value, it was a bare placeholder and
                    // is returned as final. For example, "${model.qty}" with 5 returns the string
                    // "5", and a text field returns its quoted form, such as 'bb'.
                    if (sFieldValue != null && sFieldValue.equalsIgnoreCase(expression)) {
                        // 公式是数字或字符串，直接返回值
                        return new Tuple<>(true, expression);
                    }
                }
            }
        }
        // False tells the caller the text still has to be parsed and executed.
        return new Tuple<>(false, expression);
    }

    /**
     * 如果模型字段为文本字段则加上''
     *
     * @param value      字段值
     * @param expression
     * @param modelVar   ${model.单行文本}
     * @param isDatetime 是否日期时间字段
     * @return
     */
    private String sureQuotation(String value, String expression, String modelVar, boolean isDatetime) {
        //判断${model.单行文本}是否已经加了""或''，值中的'写作''
        boolean bHas = hasQuotation(expression, modelVar);
        // Already quoted: the value goes inside the existing quotes, with single quotes doubled
        // only when the opening quote is a single quote. Only the first occurrence of the
        // placeholder is checked.
        if (bHas) {
            return expression.charAt(expression.indexOf(modelVar) - 1) == '\'' ? value.replace("'", "''") : value;
        }
        //未加，前后加上''
        String result = "'" + value.replace("'", "''") + "'";
        //表达式有日期函数则加date()
        if (isDatetime && StringUtils.isNotBlank(result)) {
            // matches() tests the entire expression against the date-function pattern, not just a
            // part of it.
            Matcher hasDateFunc = FuncUtil.HAS_DATE_FUNC_PATTERN.matcher(expression);
            if (hasDateFunc.matches()) {
                //null date函数识别失败，值转为1970-01-01避免识别失败
                if ("''".equalsIgnoreCase(result)) {
                    // An empty date would give DATE(''), so it becomes DATE('1970-01-01') to keep
                    // the date function parsable.
                    result = "'1970-01-01'";
                }
                // Example: a date value '2020-01-02' becomes DATE('2020-01-02').
                result = String.format("DATE(%s)", result);
            }
        }
        return result;
    }

    /**
     * 判断${model.单行文本}是否已经加了""或''
     *
     * @param expression 表达式
     * @param modelVar   ${model.单行文本}
     * @return
     */
    private boolean hasQuotation(String expression, String modelVar) {
        //先找到${model.单行文本在表达式中的序号
        int idx = expression.indexOf(modelVar);
        // Index 0 has no preceding character and -1 means not found, so both count as unquoted.
        if (idx <= 0) {
            return false;
        }
        //取modelVar前一个字符
        String preChar = expression.substring(idx - 1, idx);
        // Either a single or a double quote directly before the placeholder counts as quoting.
        return "'".equalsIgnoreCase(preChar) || "\"".equalsIgnoreCase(preChar);
    }

    /**
     * 是否检查是否null，此处简单检查语句是否含"<> null" or "= null"
     *
     * @param expression
     * @return
     */
    private boolean isCheckNullExp(String expression) {
        // A blank expression has nothing to check and counts as no null test.
        if (StringUtils.isBlank(expression)) {
            return false;
        }
        // Plain substring test with exact spacing: "a <> null", "a = null" and "a >= null" match,
        // but "a<>null" and "a =null" do not.
        return expression.indexOf("<> null") != -1
                || expression.indexOf("= null") != -1;
    }

    /**
     * 消息内容中的${model.fld}、{model.fld}替换为字段值，disp函数替换为计算结果
     *
     * @param ctx
     * @return
     */
    protected String replaceModelField2NotifyExp(NoCodeExpCtx ctx) {
        // Unlike replaceModelField, values are inserted as plain text with no quoting. The record
        // map is requested with formatted display values, and blank input returns null.
        String expression = ctx.getExpression();
        if (StringUtils.isBlank(expression)) {
            return null;
        }

        //runtime专用处理
        expression = NcEntityTypeUtil.getRuntimeExpression(expression);
        //去除disp(sum($源单($源单字段)),'')
        expression = sureRemoveDispFunc(expression);
        
        if (ctx instanceof NoCodeExpBillCtx) {

            Map<String, Object> dynamicObjectMap = getDynamicObjectMap((NoCodeExpBillCtx) ctx, true);

            //先解码URL编码的内容
            expression = decodeComboProp(expression);
            
            Pattern pattern = WfConsts.varModelPattern;

            Matcher m = pattern.matcher(expression);
            // As in replaceModelField, the matcher scans the pre-loop text while replacement edits
            // the working copy, and fields missing from the record map keep their placeholder.
            while (m.find()) {
                String modelVar = m.group();
                String fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)\\}", "$1");
                if (dynamicObjectMap.containsKey(fieldId)) {
                    Object fieldValue = dynamicObjectMap.get(fieldId);
                    String sFieldValue = fieldValue == null ? "" : fieldValue.toString();
                    expression = expression.replace(modelVar, sFieldValue);
                }
            }
            //第二种替换格式
            Pattern patternMsg = Pattern.compile("(\\{model\\..+?\\})");

            // Runs after the ${model.…} pass, so only the {model.…} form without a dollar sign is
            // left for it to replace.
            Matcher mMsg = patternMsg.matcher(expression);
            while (mMsg.find()) {
                String modelVar = mMsg.group();
                String fieldId = modelVar.replaceAll("\\{model\\.(.+?)\\}", "$1");
                if (dynamicObjectMap.containsKey(fieldId)) {
                    Object fieldValue = dynamicObjectMap.get(fieldId);
                    String sFieldValue = fieldValue == null ? "" : fieldValue.toString();
                    expression = expression.replace(modelVar, sFieldValue);
                }
            }

            //计算disp函数并替换为结果
            Pattern patternDisp = Pattern.compile(INFO_PATTERN_DISP);
            Matcher mDisp = patternDisp.matcher(expression);
            // Each disp call is evaluated separately with the NOTIFY context type and replaced by
            // its result. A failed evaluation inserts the rewritten disp text, and a null result
            // inserts an empty string.
            while (mDisp.find()) {
                String dispExp = mDisp.group();
                // In "$10$2", Java reads $1 followed by a literal 0 because there are only two
                // groups, so disp(x,'') becomes disp(x,'0').
                String repDispExp = dispExp.replaceAll("(disp\\(.+?,'" + ")('\\))", "$10$2");
                Object dispValue = innterGetExpressionValueWithoutReplace(ctx, repDispExp, WfConsts.ExpressionCtxType.NOTIFY);
                String dispStr = dispValue == null ? "" : dispValue.toString();
                expression = expression.replace(dispExp, dispStr);
            }
        }

        // Applies to every context, not just bills: each occurrence of a result code anywhere in
        // the text is replaced by its display name.
        if (expression.indexOf(WfConsts.QueryResultEnum.HasData.getCode()) != -1) {
            expression = StringUtils.replace(expression, WfConsts.QueryResultEnum.HasData.getCode(),
                    WfConsts.QueryResultEnum.HasData.getName());
        }
        if (expression.indexOf(WfConsts.QueryResultEnum.NonData.getCode()) != -1) {
            expression = StringUtils.replace(expression, WfConsts.QueryResultEnum.NonData.getCode(),
                    WfConsts.QueryResultEnum.NonData.getName());
        }
        // Audit result codes are replaced the same way; a code that appears inside other text is
        // replaced there too.
        if (expression.indexOf(WfConsts.AuditResultEnum.Consent.getCode()) != -1) {
            expression = StringUtils.replace(expression, WfConsts.AuditResultEnum.Consent.getCode(),
                    WfConsts.AuditResultEnum.Consent.getName());
        }
        if (expression.indexOf(WfConsts.AuditResultEnum.Terminate.getCode()) != -1) {
            expression = StringUtils.replace(expression, WfConsts.AuditResultEnum.Terminate.getCode(),
                    WfConsts.AuditResultEnum.Terminate.getName());   
        }
        return expression;
        
    }
    
    /**
     * Decodes percent-encoded runs in place. quoteReplacement keeps any $ or \ in the decoded text
     * literal during appendReplacement.
     */
    private static String decodeComboProp(String expression) {
        String pattern = "(%[0-9a-fA-F]{2})+";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(expression);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String encodedSubstring = matcher.group();
            String decodedSubstring = null;
            decodedSubstring = URLCodecUtils.decode(encodedSubstring);
            matcher.appendReplacement(output, decodedSubstring == null ? null : Matcher.quoteReplacement(decodedSubstring));
        }
        matcher.appendTail(output);
        String s = output.toString();
        return s;
    }

    /**
     * 按照PC前端实体记录查询的过滤条件，生成查询过滤条件
     *
     * @param entityNumber 实体编码
     * @param filterJson   过滤条件Json字符串
     * @return QFilter
     */
    @Override
    @Nullable
    public QFilter getQFilter(@NotNull String entityNumber, @Nullable String filterJson) {
        // A blank filter JSON means no filter, and null is returned.
        if (StringUtils.isBlank(filterJson)) {
            return null;
        }

        // The JSON is read as a list of FilterItem and turned into the REST API filter string,
        // which FilterUtil then converts into QFilters.
        List<?> filterItems = SerializationUtils.fromJsonStringToList(filterJson, FilterItem.class);
        String restApiFilterStr = RestApiFilterBuilder.getInstance().buildFilter((List<FilterItem>) filterItems, entityNumber);

        QFilter[] filters = FilterUtil.getQFilters(entityNumber, restApiFilterStr, true);
        // All filters are AND-ed in order, e.g. f1.and(f2).and(f3); an empty array gives null.
        return Arrays.stream(filters).reduce((e1, e2) -> e1.and(e2)).orElse(null);
    }

    /**
     * 去除聚合函数中嵌套的disp，并将disp中空的格式参数''补为'0'
     * @return
     */
    private String sureRemoveDispFunc(String expression) {
        // Blank input is returned unchanged.
        if (StringUtils.isBlank(expression)) {
            return expression;
        }

        //除去disp的聚合函数
        List<String> funcWithoutDisp = Arrays.stream(AggregateFuncEnum.values())
                .filter(v -> !AggregateFuncEnum.disp.getCode().equalsIgnoreCase(v.getCode()))
                .map(v -> v.getCode())
                .collect(Collectors.toList());
        // Aggregate codes other than disp are joined with | to form the regex alternation for the
        // outer function.
        String agrFunc = String.join("|", funcWithoutDisp);

        // Removes disp nested directly inside an aggregate, matched case-sensitively. For example,
        // sum(disp(a(b))) becomes sum(a(b)), because the lazy group stops at the first ")"
        // followed by an optional-space ")".
        String result = expression.replaceAll(String.format(INFO_PATTERN_IN_NEST, agrFunc, AggregateFuncEnum.disp.getCode()), "$1($2)");

        // An empty disp format argument is padded to '0', e.g. disp(sum(a),'') becomes
        // disp(sum(a),'0'), in the same way as the notification path.
        result = result.replaceAll("(disp\\(.+?,')('\\))", "$10$2");
        return result;
    }

    //endregion

}
