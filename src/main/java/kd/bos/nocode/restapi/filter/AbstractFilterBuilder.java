package kd.bos.nocode.restapi.filter;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;
import kd.bos.nocode.ext.util.WfFieldTypeUtils;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.orm.util.CollectionUtils;

public abstract class AbstractFilterBuilder implements FilterBuilder {

    private final static Log LOG = LogFactory.getLog(AbstractFilterBuilder.class);

    public static final String FIELD_NAME = "fieldName";
    public static final String FIELD_TYPE = "fieldType";
    public static final String COMPARE_TYPE = "compareType";
    public static final String VALUE = "value";
    public static final String PROCESS = "process";
    public static final String FIELD_VALUE = "fieldValue";
    public static final String STRUTURE_VIEWPARENT_NAME = "structure.viewparent.name";


    @Override
    public String buildFilter(List<FilterItem> filterRows, String entityNumber) {
        // Any failure, including the rule check in checkFilter, ends in an empty string. Callers
        // cannot tell a failed build from a build that had no conditions.
        try {
            if (CollectionUtils.isEmpty(filterRows)) {
                return "";
            }
            // Virtual fields must be renamed before the lookup below. The renamed rows match the
            // synthetic field added by handleOrgParentField. This mutates the caller's FilterItem
            // objects.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // 处理虚拟字段
            this.handleVirtualField(dataEntityType, filterRows);

            // 获取所有可用于过滤的字段
            List<FilterField> filterFields = this.getFilterFields(dataEntityType);
            // 将以上字段转为map
            Map<String, FilterField> fieldNameMap = filterFields.stream().collect(Collectors.toMap(FilterField::getFullFieldName, Function.identity()));
            // Collectors.toMap above throws on two fields sharing a full name. That exception is
            // caught below, so the whole filter comes back empty.
            List<String> filters = new ArrayList<>(filterRows.size());

            for (FilterItem filterItem : filterRows) {
                String fieldName = filterItem.getFieldName();
                String fieldType = filterItem.getFieldType();
                FilterField filterField = fieldNameMap.get(fieldName);

                // Fields left out of the direct-field map, such as entry fields skipped in
                // getFilterFields, are resolved here one by one. A row whose field cannot be
                // resolved is dropped without error.
                if (Objects.isNull(filterField)) {
                    IDataEntityProperty fieldProp = NcEntityTypeUtil.findProperty(dataEntityType, fieldName);
                    if (fieldProp == null) {
                        continue;
                    }
                    if (fieldProp instanceof IFieldHandle) {
                        filterField = ((IFieldHandle) fieldProp).createFilterField(dataEntityType, fieldName);
                    }
                    if (Objects.isNull(filterField)) {
                        continue;
                    }
                }

                CompareType compareType = NoCodeFilterMetadata.get().getCompareTypeById(filterItem.getCompareType());
                String className = compareType.getClassName();
                List<FilterValue> filterValues = filterItem.getValue();
                String filter = this.getFilter(fieldName, fieldType, compareType, filterField, className, filterValues);

                if (StringUtils.isNotBlank(filter)) {
                    filters.add(filter);
                }
            }
            String filter = String.join(" AND ", filters);
            this.checkFilter(entityNumber, filter);
            return filter;
        } catch (Exception e) {
            // 过滤条件构造失败时返回空过滤条件
            LOG.debug("构建filter串失败：{}，filterRows={}", e.getMessage(), SerializationUtils.toJsonString(filterRows), e);
            return "";
        }
    }

    private void handleVirtualField(MainEntityType dataEntityType, List<FilterItem> filterRows) {
        // 若实体类型为组织，则替换虚拟字段
        String name = dataEntityType.getName();
        if ("bos_adminorg".equalsIgnoreCase(name)) {
            filterRows.stream()
                    // 过滤虚拟字段
                    .filter(e -> "parent".equalsIgnoreCase(e.getFieldName()))
                    // 替换虚拟字段名
                    .forEach(e -> e.setFieldName(AbstractFilterBuilder.STRUTURE_VIEWPARENT_NAME));
        }
    }


    private List<FilterField> getFilterFields(IDataEntityType dataEntityType) {
        List<FilterField> filterFieldList = new ArrayList<>(32);
        MainEntityType mainType = (MainEntityType) dataEntityType;
        Map<String, IDataEntityProperty> fields = ListConfigUtils.getDirectFields(dataEntityType.getName());
        for (IDataEntityProperty fieldProp : fields.values()) {
            if (fieldProp instanceof IFieldHandle) {
                IDataEntityType parentType = fieldProp.getParent();
                // Entry-level fields are left out here. They can still be matched through the
                // findProperty fallback in buildFilter.
                if (parentType instanceof EntryType) {
                    continue;
                }
                List<FilterField> list = ((IFieldHandle) fieldProp).createFilterFields(mainType);
                list.removeIf(FilterField::isFieldPropAliasEmpty);
                filterFieldList.addAll(list);
            }
        }
        this.handleOrgParentField(dataEntityType, filterFieldList);
        return filterFieldList;
    }

    private void handleOrgParentField(IDataEntityType dataEntityType, List<FilterField> filterFieldList) {
        if (dataEntityType.getName().equalsIgnoreCase("bos_adminorg")) {
            // This synthetic field exists only so that rewritten "parent" rows find a match in the
            // field map.
            FilterField filterField = new FilterField(new LocaleString("上级组织"), AbstractFilterBuilder.STRUTURE_VIEWPARENT_NAME, "", "", 0);
            filterField.setFullFieldName(AbstractFilterBuilder.STRUTURE_VIEWPARENT_NAME);
            filterFieldList.add(filterField);
        }
    }


    private String getFilter(String fieldName,
                             String fieldType,
                             CompareType compareType,
                             FilterField filterField,
                             String className,
                             List<FilterValue> valueList) {
        String operate = compareType.getOperate();
        if (StringUtils.isBlank(className)) {
            // EQ, NQ and NC still produce a condition with no values. Any other operator without
            // values adds nothing.
            List<String> notSkipOpList = Arrays.asList("EQ", "NQ", "NC");
            if (CollectionUtils.isEmpty(valueList) && !notSkipOpList.contains(operate)) {
                return "";
            }
            String filter = this.getFilterByValue(fieldName, filterField, compareType, valueList);
            if (StringUtils.isNotEmpty(filter) && this.isNotEmptyBrackets(filter)) {
                return filter;
            }
        } else {
            String filter = this.getFilterByClass(fieldName, filterField, compareType, valueList);
            if (StringUtils.isNotEmpty(filter) && this.isNotEmptyBrackets(filter)) {
                return filter;
            }
        }

        return "";
    }


    /**
     * True when the string has any character other than a bracket. "(())" counts as empty and is
     * dropped, while "(a)" is kept.
     */
    private boolean isNotEmptyBrackets(String filter) {
        String[] chars = filter.split("");
        // 是否存在非()字符，为空返回false
        return Lists.newArrayList(chars).stream().anyMatch(c -> !"(".equals(c) && !")".equals(c));
    }

    /**
     * 过滤条件校验
     *
     * @param entityNumber 实体编码
     * @param filter       过滤条件
     */
    protected abstract void checkFilter(String entityNumber, String filter);

    public abstract String getFilterByClass(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList);

    public abstract String getFilterByValue(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList);


    @Override
    public String buildFilter(List<FilterItem> filterRows) {
        // Unlike the entity-bound overload, failures here surface as KDBizException instead of an
        // empty string. A null list fails the same way.
        try {
            List<String> filters = new ArrayList<>(16);
            for (FilterItem filterItem : filterRows) {
                String fieldName = filterItem.getFieldName();
                String fieldType = filterItem.getFieldType();
                CompareType compareType = NoCodeFilterMetadata.get().getCompareTypeById(filterItem.getCompareType());
                String className = compareType.getClassName();
                List<FilterValue> filterValues = filterItem.getValue();
                String filter = this.getFilter(fieldName, fieldType, compareType, className, filterValues);

                if (StringUtils.isNotBlank(filter)) {
                    filters.add(filter);
                }
            }
            return String.join(" AND ", filters);
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e);
            throw new KDBizException("构建filter串失败，请检查参数是否正确：" + e.getMessage());
        }
    }

    private String getFilter(String fieldName, String fieldType, CompareType compareType, String className, List<FilterValue> valueList) {
        String operate = compareType.getOperate();
        if (StringUtils.isBlank(className)) {
            List<String> notSkipOpList = Arrays.asList("EQ", "NQ", "NC");
            if (CollectionUtils.isEmpty(valueList) && !notSkipOpList.contains(operate)) {
                return "";
            }
            String filter = this.getFilterByValue(fieldName, fieldType, compareType, valueList);
            if (StringUtils.isNotEmpty(filter) && this.isNotEmptyBrackets(filter)) {
                return filter;
            }
        } else {
            String filter = this.getFilterByClass(fieldName, fieldType, compareType, valueList);
            if (StringUtils.isNotEmpty(filter) && this.isNotEmptyBrackets(filter)) {
                return filter;
            }
        }

        return "";
    }

    public String getFilterByValue(String fieldName,
                                   String fieldType,
                                   CompareType compareType,
                                   List<FilterValue> valueList) {

        List<Object> targetList = valueList.stream().map(v -> this.getFilterValue(fieldType, v)).collect(Collectors.toList());

        String valueStr = Joiner.on(",").join(targetList);
        // && binds tighter than ||, so the varModelPattern check applies only to the ref-bill
        // case. With no field type, values are quoted only when the first converted value is a
        // String.
        boolean isNeedQuote = (fieldType == null ? !targetList.isEmpty() && targetList.get(0) instanceof String : "text".equals(fieldType) || "date".equals(fieldType) ||
                "combo".equals(fieldType) || fieldType.startsWith("combo-") || NcEntityTypeUtil.isRefBill(fieldType) && !WfConsts.varModelPattern.matcher(valueStr).matches());
        if (isNeedQuote) {
            // Text, date and "combo-" values are quoted one by one ([a, b] gives 'a','b').
            // Ref-bill and plain combo values are joined first and quoted as one string ([a, b]
            // gives 'a,b').
            if (!NcEntityTypeUtil.isRefBill(fieldType) && !"combo".equals(fieldType)) {
                valueStr = targetList.stream().map(this::quote).collect(Collectors.joining(","));
            } else {
                valueStr = this.quote(valueStr);
            }

            // A field name matching varProcPattern is quoted as well, so it reads as a literal in
            // the filter string.
            if (WfConsts.varProcPattern.matcher(fieldName).matches()) {
                fieldName = "'" + fieldName + "'";
            }
        }

        String operate = FilterVisitor.operators.get(compareType.getOperate());
        // An empty value list still yields a complete expression, e.g. "(f <op> (''))" rather than
        // "(f <op> ())".
        if (StringUtils.isEmpty(valueStr)) {
            valueStr = "''";
        }
        // Both the field name and the value get the id suffix, so they compare on the same key.
        if (WfFieldTypeUtils.isRefBill(fieldType)) {
            fieldName = WfUtils.appendId(fieldName);
            valueStr = WfUtils.appendId(valueStr);
        } else if (WfFieldTypeUtils.isPk(fieldType)) {
            if (WfConsts.varProcPattern.matcher(fieldName).matches()) {
                fieldName = "'" + fieldName + "'";
            }
            valueStr = WfUtils.wrapQuoteIfNotExist(valueStr);
            valueStr = WfUtils.appendId(valueStr);
        }

        // IN and NI become function calls with the value list first and the field second. Every
        // other operator uses the symbol mapped in FilterVisitor.operators.
        if ("IN".equalsIgnoreCase(compareType.getOperate())) {
            return String.format("containsAll(%s, %s)", valueStr, fieldName);
        } else if ("NI".equalsIgnoreCase(compareType.getOperate())) {
            return String.format("notAllContains(%s, %s)", valueStr, fieldName);
        }
        return String.format("(%s %s (%s))", fieldName, operate, valueStr);
    }

    /**
     * 值加引号：过滤串的引号内没有转义，含单引号的值用双引号；两种引号都含时不能表示，按非法值拒绝
     */
    protected String quote(Object value) {
        String str = String.valueOf(value);
        if (!str.contains("'")) {
            return "'" + str + "'";
        }
        if (str.contains("\"")) {
            throw new KDBizException("过滤值不能同时包含单引号和双引号：" + str);
        }
        return "\"" + str + "\"";
    }

    private Object getFilterValue(String fieldType, FilterValue v) {
        Object fieldValue = v.getFieldValue();
        if ("combo".equals(fieldType)) {
            // The cast requires combo values to be Strings, or it throws ClassCastException. Blank
            // values and values matching varProcPattern are passed through without URL-decoding.
            String comboValue = (String) fieldValue;
            if (StringUtils.isNotBlank(comboValue) && !WfConsts.varProcPattern.matcher(comboValue).matches()) {
                fieldValue = URLCodecUtils.decode(comboValue);
            }
        }
        return fieldValue;
    }

    public String getFilterByClass(String fieldName,
                                   String wfFieldType,
                                   CompareType compareType,
                                   List<FilterValue> valueList) {
        // Only class names under the default processor package are redirected to the wf package.
        // Any other name is loaded as is.
        String defaultProcessor = "kd.bos.nocode.ext.metadata.entity.filter.processor";
        String targetProcessor = "kd.bos.nocode.ext.metadata.entity.filter.wf.processor";
        try {
            // The workflow field type is set on the compareType before the processor runs, so the
            // processor can read it.
            compareType.setWfFieldType(wfFieldType);
            String className = compareType.getClassName();
            className = className.replace(defaultProcessor, targetProcessor);
            Class<?> cls = Class.forName(className);
            // The processor class needs a public no-arg constructor and a public process method
            // with exactly these parameter types. The FilterField argument is always null on this
            // path.
            Method method = cls.getMethod(PROCESS, String.class, FilterField.class, CompareType.class, List.class);
            Object result = method.invoke(cls.newInstance(), fieldName, null, compareType, valueList);
            return (String) result;
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }
}
