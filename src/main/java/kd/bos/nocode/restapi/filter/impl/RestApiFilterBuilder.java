/*
 * Builds filter condition strings for REST API queries through one shared instance.
 * getFilterByClass hands the work to a handler class named by the compare type and calls it by
 * reflection. getFilterByValue formats "(field operator value)" itself. checkFilter validates a
 * finished filter by parsing it with FilterUtil.
 */
package kd.bos.nocode.restapi.filter.impl;

import java.lang.reflect.Method;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterField;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;
import kd.bos.nocode.restapi.filter.AbstractFilterBuilder;
import kd.bos.nocode.restapi.service.util.FilterUtil;

/**
 * REST API 的过滤条件构造。
 */
public class RestApiFilterBuilder extends AbstractFilterBuilder {
    private static final Log LOG = LogFactory.getLog(RestApiFilterBuilder.class);
    /**
     * The instance is created eagerly and holds no per-call state. The private constructor makes
     * getInstance the only way to reach it.
     */
    private static final RestApiFilterBuilder INSTANCE = new RestApiFilterBuilder();

    public static RestApiFilterBuilder getInstance() {
        return INSTANCE;
    }

    private RestApiFilterBuilder() {
    }

    @Override
    protected void checkFilter(final String entityNumber, final String filter) {
        // The filter is parsed only to validate it and the result is discarded, so an exception
        // from parsing is what rejects the filter.
        FilterUtil.getQFilters(entityNumber, filter);
    }

    @Override
    public String getFilterByClass(final String fieldName,
                                   final FilterField filterField,
                                   CompareType compareType,
                                   final List<FilterValue> valueList) {
        try {
            String className = compareType.getClassName();
            // The handler needs a public no-argument constructor and a public process method with
            // exactly these parameter types. A new handler instance is created on every call.
            Class<?> cls = Class.forName(className);
            Method method = cls.getMethod("process", String.class, FilterField.class, CompareType.class, List.class);
            return (String) method.invoke(cls.newInstance(), fieldName, filterField, compareType, valueList);
        } catch (final Exception e) {
            // Every failure is logged at debug and rethrown as a KDBizException that carries only
            // the message, not the original exception. This covers a missing class, a missing
            // method and an exception thrown by the handler.
            LOG.debug(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public String getFilterByValue(final String fieldName,
                                   final FilterField filterField,
                                   final CompareType compareType,
                                   final List<FilterValue> valueList) {
        String valueStr = FilterBuilderUtils.valueList2String(valueList);
        if (StringUtils.isEmpty(valueStr)) {
            // An empty value string leaves the operator with no operand. For example, field "name"
            // with operator X gives "(name X )".
            return String.format("(%s %s )", fieldName, compareType.getOperate());
        }
        // A non-empty value goes through the inherited quote before it is placed after the
        // operator.
        return String.format("(%s %s %s)", fieldName, compareType.getOperate(), this.quote(valueStr));
    }
}
