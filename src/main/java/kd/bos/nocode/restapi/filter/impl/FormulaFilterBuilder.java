/*
 * Builds formula filter expressions as plain strings and skips filter validation. getFilterByClass
 * loads a processor class by reflection and calls its process method. The class name is taken from
 * the compare type and moved from the default processor package to the formula one.
 * getFilterByValue composes the expression itself from the field type and operator. It has special
 * cases for attachment size and type, for IN/NI on combo or ref-bill fields, for decimal fields
 * and for other IN/NI, and falls back to a single quoted value.
 */
package kd.bos.nocode.restapi.filter.impl;

import com.google.common.base.Splitter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.property.INoCodeComboProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.filter.AbstractFilterBuilder;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;

/**
 * 公式的过滤条件构造。
 */
public class FormulaFilterBuilder extends AbstractFilterBuilder {
    private static final Log LOG = LogFactory.getLog(FormulaFilterBuilder.class);
    /**
     * Prefix swap example: "kd.bos.nocode.ext.metadata.entity.filter.processor.X" becomes
     * "kd.bos.nocode.ext.metadata.entity.filter.formula.processor.X".
     */
    private static final String DEFAULT_PROCESSOR = "kd.bos.nocode.ext.metadata.entity.filter.processor";
    private static final String TARGET_PROCESSOR = "kd.bos.nocode.ext.metadata.entity.filter.formula.processor";
    private static final String PROCESS = "process";
    /**
     * Single eagerly created instance; the private constructor leaves getInstance as the only way
     * to obtain one.
     */
    private static final FormulaFilterBuilder INSTANCE = new FormulaFilterBuilder();

    public static FormulaFilterBuilder getInstance() {
        return INSTANCE;
    }

    private FormulaFilterBuilder() {
    }

    @Override
    protected void checkFilter(String entityNumber, String filter) {
        // 公式过滤条件不做校验。
    }

    @Override
    public String getFilterByClass(final String fieldName,
                                   final FilterField filterField,
                                   CompareType compareType,
                                   final List<FilterValue> valueList) {
        try {
            String className = compareType.getClassName();
            // A class name without the default prefix is loaded unchanged.
            className = className.replace(DEFAULT_PROCESSOR, TARGET_PROCESSOR);
            Class<?> cls = Class.forName(className);
            // The target class needs a public no-argument constructor and a public process(String,
            // FilterField, CompareType, List) method returning a String.
            Method method = cls.getMethod(PROCESS, String.class, FilterField.class, CompareType.class, List.class);
            return (String) method.invoke(cls.newInstance(), fieldName, filterField, compareType, valueList);
        } catch (final Exception e) {
            LOG.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public String getFilterByValue(final String fieldName,
                                   final FilterField filterField,
                                   final CompareType compareType,
                                   final List<FilterValue> valueList) {

        // 附件大小的特殊处理。
        if (filterField.getSrcFieldProp() instanceof NoCodeAttachmentProp
                && filterField.getFieldProp().getName().contains("size")) {
            // Size is tested before type, so a sub-property name containing both "size" and "type"
            // takes this branch.
            return String.format("(attachmentFieldSizeFunc(%s, \"%s\", \"%s\"))",
                    fieldName,
                    FilterVisitor.operators.get(compareType.getOperate()),
                    FilterBuilderUtils.valueList2String(valueList));
        }
        // 附件类型的特殊处理。
        if (filterField.getSrcFieldProp() instanceof NoCodeAttachmentProp
                && filterField.getFieldProp().getName().contains("type")) {
            return String.format("(attachmentFieldTypeFunc(%s, \"%s\", \"%s\"))",
                    fieldName,
                    FilterVisitor.operators.get(compareType.getOperate()),
                    FilterBuilderUtils.valueList2String(valueList));
        }
        // IN and NI on combo or ref-bill fields are checked before the decimal test, so such
        // fields always get containsAll or notAllContains rather than an operator expression.
        String originOperate = compareType.getOperate();
        if ("IN".equals(originOperate)
                && (filterField.getFieldProp() instanceof INoCodeComboProp
                || filterField.getFieldProp() instanceof INoCodeRefBillProp)) {
            return parseInMultiContents(fieldName, valueList);
        }
        if ("NI".equals(originOperate)
                && (filterField.getFieldProp() instanceof INoCodeComboProp
                || filterField.getFieldProp() instanceof INoCodeRefBillProp)) {
            return parseNotInMultiContents(fieldName, valueList);
        }
        String valueStr = FilterBuilderUtils.valueList2String(valueList);
        // Decimal values stay unquoted, e.g. field f, operator op and values "5" give "(f op
        // (5))".
        final boolean isNumber = filterField.getFieldProp() instanceof DecimalProp;
        final String operate = FilterVisitor.operators.get(compareType.getOperate());
        if (isNumber) {
            return String.format("(%s %s (%s))", fieldName, operate, valueStr);
        }
        // Other IN and NI quote each value separately; every remaining case quotes the whole value
        // string once, e.g. "(f op ('abc'))".
        if (Arrays.asList("IN", "NI").contains(compareType.getOperate())) {
            return getFilterForBelong(fieldName, operate, valueStr);
        }
        return String.format("(%s %s ('%s'))", fieldName, operate, valueStr);
    }

    private String parseInMultiContents(String fieldName, List<FilterValue> valueList) {
        String valueStr = FilterBuilderUtils.valueList2String(valueList);
        // The joiner adds no quotes or brackets and each value is formatted unchanged, so values
        // a,b yield containsAll("a,b", f).
        List<String> values = Splitter.on(",").splitToList(valueStr);
        StringJoiner sj = new StringJoiner(",", "", "");
        for (String value : values) {
            sj.add(String.format("%s", value));
        }
        return String.format("containsAll(\"%s\", %s)", sj, fieldName);
    }

    private String parseNotInMultiContents(String fieldName, List<FilterValue> valueList) {
        String valueStr = FilterBuilderUtils.valueList2String(valueList);
        // Same splitting and rejoining as the IN case, e.g. values a,b yield notAllContains("a,b",
        // f).
        List<String> values = Splitter.on(",").splitToList(valueStr);
        StringJoiner sj = new StringJoiner(",", "", "");
        for (String value : values) {
            sj.add(String.format("%s", value));
        }
        return String.format("notAllContains(\"%s\", %s)", sj, fieldName);
    }

    private String getFilterForBelong(String fieldName, String operate, String valueStr) {
        // Splitter keeps empty pieces, so values a,b give "(f op ('a','b'))" and an empty value
        // string gives "(f op (''))".
        List<String> values = Splitter.on(",").splitToList(valueStr);
        StringJoiner sj = new StringJoiner(",", "(", ")");
        for (String value : values) {
            sj.add(String.format("'%s'", value));
        }
        return String.format("(%s %s %s)", fieldName, operate, sj);
    }
}
