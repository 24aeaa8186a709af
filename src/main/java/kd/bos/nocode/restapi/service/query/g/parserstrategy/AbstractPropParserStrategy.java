/*
 * Template for turning one field, operator and value condition into a QFilter. parse maps the
 * operator code to a query operator, strips quotes and answers blank values with null or empty
 * checks. It then gives the subclass preParse hook the first chance to build the filter. When
 * preParse returns null, defaultParse converts the value to the property's type through
 * FilterValueConvertHelper and builds a plain QFilter.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.restapi.service.query.g.convert.FilterValueConvertHelper;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractPropParserStrategy implements PropParserStrategy {
    static final String EQ = "EQ";
    static final String NQ = "NQ";
    static final String NC = "NC";
    static final String CS = "CS";
    static final String IN = "IN";
    static final String NI = "NI";
    static final String LQ = "LQ";
    static final String BQ = "BQ";
    static final String LT = "LT";
    static final String BT = "BT";
    static final String ID = "id";

    @Override
    public QFilter parse(IDataEntityProperty property, String field, String op, String value) {
        // qcp is looked up with the upper-cased code, so "eq" and "EQ" map to the same query
        // operator.
        String qcp = FilterVisitor.operators.get(op.toUpperCase());
        value = FilterVisitor.replaceQuotes(value);
        // Blank values skip conversion entirely: EQ, CS and IN match missing data through
        // buildNull, while NQ, NC and NI match present data through buildNotNull.
        if (StringUtils.isBlank(value) && (EQ.equalsIgnoreCase(op) || CS.equalsIgnoreCase(op) || IN.equalsIgnoreCase(op))) {
            return buildNull(field, property);
        } else if (StringUtils.isBlank(value) && (NQ.equalsIgnoreCase(op) || NC.equalsIgnoreCase(op) || NI.equalsIgnoreCase(op))) {
            return buildNotNull(field, property);
        }

        // The subclass hook runs before any type conversion; a non-null result is returned as is
        // and bypasses defaultParse.
        QFilter filter = preParse(property, field, qcp, op, value);
        if (Objects.nonNull(filter)) {
            return filter;
        }

        return defaultParse(property, field, qcp, op, value);
    }

    private QFilter defaultParse(IDataEntityProperty property, String field, String qcp, String op, String value) {
        // 处理value转为数据库查询需要的类型
        Object convertResult;
        // IN and NI build a list of converted items, so "(1,2)" for a long field becomes [1L, 2L];
        // other operators convert the single value.
        if (this.isContainOp(op)) {
            String[] itemValues = getItemValues(value);
            convertResult = Arrays.stream(itemValues)
                    .map(e -> FilterValueConvertHelper.getConvertResult(property, e))
                    .collect(Collectors.toList());
        } else {
            convertResult = FilterValueConvertHelper.getConvertResult(property, value);
        }

        // 构造QFilter
        QFilter filter  = new QFilter(field, qcp, convertResult);
        // Negative operators also OR in a null test, so rows with no value still count as not
        // equal, not in or not containing.
        if (isNegativeOp(op)) {
           return filter.or(FilterVisitor.buildNull(field));
        }
        return filter;
    }

    protected boolean isNegativeOp(String op) {
        return NQ.equalsIgnoreCase(op) || NI.equalsIgnoreCase(op) || NC.equalsIgnoreCase(op);
    }

    protected boolean isContainOp(String op) {
        return IN.equalsIgnoreCase(op) || NI.equalsIgnoreCase(op);
    }

    protected String[] getItemValues(String value) {
        // 去除括号
        while (value.startsWith("(") && value.endsWith(")")) {
            value = value.substring(1, value.length() - 1);
        }

        // Items are not trimmed, so "1, 2" yields " 2", which a Long conversion rejects.
        return value.split(",");
    }

    /**
     * 前置处理方法，供子类进行额外的操作或预处理。
     *
     * @param property 查询字段的属性信息
     * @param field 需要处理的字段
     * @param qcp 查询条件
     * @param op 操作符
     * @param value 值
     * @return 返回QFilter对象，用于表示查询过滤器
     */
    protected QFilter preParse(IDataEntityProperty property, String field, String qcp, String op, String value) {
        // 默认返回null，子类可根据实际需要进行覆盖实现
        return null;
    }

    /**
     * 构建表示字段为null或者不存在或者为空的查询条件。
     *
     * @param field 要构建条件的字段名。
     * @param property 数据库属性。
     * @return 返回一个表示条件的QFilter对象。
     */
    protected QFilter buildNull(String field, IDataEntityProperty property) {
        // Fields whose parent entity is bd_attachment, like numeric fields, use the plain null
        // test rather than the empty-or-missing test used for other fields.
        if ("bd_attachment".equalsIgnoreCase(property.getParent().getName())){
            return FilterVisitor.buildNull(field);
        }
        if (isNumberPropertyType(property)) {
            return FilterVisitor.buildNull(field);
        }
        return QFilter.emptyOrNotExists(field);
    }

    /**
     * 构建一个表示字段不为null或者不为空的查询条件。
     *
     * @param field 要构建条件的字段名。
     * @param property 数据库属性。
     * @return 返回一个表示条件的QFilter对象。
     */
    protected QFilter buildNotNull(String field, IDataEntityProperty property) {
        if ("bd_attachment".equalsIgnoreCase(property.getParent().getName())){
            return FilterVisitor.buildNotNull(field);
        }
        if (isNumberPropertyType(property)) {
            return FilterVisitor.buildNotNull(field);
        }
        return FilterVisitor.buildExists(field);
    }

    private boolean isNumberPropertyType(IDataEntityProperty type) {
        Class<?> cls = type.getPropertyType();
        // Primitive classes are listed explicitly because Number.class.isAssignableFrom returns
        // false for them; boxed and other Number subclasses pass the final test.
        return cls == int.class || cls == Integer.class || cls == byte.class || cls == Byte.class || cls == short.class || cls == Short.class || cls == long.class || cls == Long.class || cls == BigDecimal.class || cls == Number.class || cls == double.class || cls == Double.class || Number.class.isAssignableFrom(cls);
    }
}
