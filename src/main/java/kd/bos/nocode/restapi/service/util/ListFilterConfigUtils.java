package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.entity.filter.CompareGroupMapper;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.CompareTypeDto;
import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.util.ComboItemUtils;
import kd.bos.nocode.restapi.filter.SimpleFilterRowConverterManager;
import kd.bos.nocode.restapi.filter.impl.RestApiFilterBuilder;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.util.CollectionUtils;

public class ListFilterConfigUtils {

    private static final Log log = LogFactory.getLog(ListFilterConfigUtils.class);


    public static final String FIELD_NAME = "fieldName";
    public static final String RULEID = "ruleid";
    public static final String STRUTURE_VIEWPARENT_NAME = "structure.viewparent.name";


    private ListFilterConfigUtils() {
    }

    public static List<Map<String, Object>> getFilterColumns(IDataEntityType dataEntityType) {
        return getFilterColumns(dataEntityType, false);
    }


    public static List<Map<String, Object>> getFilterColumns(IDataEntityType dataEntityType, boolean expandRefBill) {
        return getFilterColumns(dataEntityType, expandRefBill, new ArrayList<>());
    }

    public static List<Map<String, Object>> getFilterColumns(IDataEntityType dataEntityType, boolean expandRefBill, List<String> fieldKeys) {
        MainEntityType mainType = (MainEntityType) dataEntityType;
        List<FilterField> filterFields = getFilterFields(mainType, expandRefBill, fieldKeys);

        List<Map<String, Object>> filterColumns = filterFields.stream()
                .map(ListFilterConfigUtils::createFilterColumn)
                .collect(Collectors.toList());


        if (dataEntityType.getName().equalsIgnoreCase("bos_adminorg")) {
        }
        return filterColumns;
    }

    public static Map<String, Object> getFilterColumn(IDataEntityType dataEntityType, String fieldName) {
        MainEntityType mainType = (MainEntityType) dataEntityType;
        List<FilterField> filterFields = getFilterFields(mainType);
        return filterFields.stream().filter(filterField -> filterField.getFullFieldName().equalsIgnoreCase(fieldName))
                .findFirst().map(ListFilterConfigUtils::createFilterColumn)
                .orElse(null);

    }


    private static Map<String, Object> getOrgParentField() {
        String compareGroupId = CompareGroupMapper.getCompareGroupId(new TextProp());

        List<CompareType> myCompareTypes = getCompareTypes(compareGroupId);
        List<CompareTypeDto> compareTypeDTOList = NoCodeFilterMetadata.get().getCompareTypeDTOList(myCompareTypes);

        Map<String, Object> filterColumn = new HashMap<>(3);
        filterColumn.put(FIELD_NAME, "parent");
        filterColumn.put("fieldCaption", "上级组织");
        filterColumn.put("compareTypes", compareTypeDTOList);
        return filterColumn;
    }


    public static List<FilterField> getFilterFields(IDataEntityType dataEntityType) {
        return getFilterFields(dataEntityType, false);
    }

    public static List<FilterField> getFilterFields(IDataEntityType dataEntityType, boolean expandRefBill) {
        return getFilterFields(dataEntityType, expandRefBill, new ArrayList<>());
    }

    /**
     * 获取可用于过滤的字段，跳过分录字段和脱敏字段
     */
    public static List<FilterField> getFilterFields(IDataEntityType dataEntityType, boolean expandRefBill, List<String> fieldKeys) {
        List<FilterField> filterFieldList = new ArrayList<>(50);

        MainEntityType mainType = (MainEntityType) dataEntityType;
        Map<String, IDataEntityProperty> fields = ListConfigUtils.getDirectFields(dataEntityType.getName(), expandRefBill, fieldKeys);

        for (IDataEntityProperty fieldProp : fields.values()) {
            if (!(fieldProp instanceof IFieldHandle)) {
                continue;
            }
            IDataEntityType parentType = fieldProp.getParent();
            if (parentType instanceof EntryType) {
                continue;
            }
            if (PrivacyCenterUtils.isDesensitizeField(fieldProp, Lang.get().toString(), "LIST")) {
                continue;
            }
            List<FilterField> list = ((IFieldHandle) fieldProp).createFilterFields(mainType);
            list.removeIf(FilterField::isFieldPropAliasEmpty);
            filterFieldList.addAll(list);

        }
        return filterFieldList;
    }

    private static Map<String, Object> createFilterColumn(FilterField field) {
        Map<String, Object> map = new HashMap<>(10);
        map.put(FIELD_NAME, field.getFullFieldName());
        map.put("fieldCaption", getFieldCaption(field));

        IDataEntityProperty fieldProp = field.getFieldProp();
        String type = ((IFieldHandle) fieldProp).getFilterControlType();
        if ("text".equals(type)) {
            if (StringUtils.isNotEmpty(field.getBaseDataFilterControlType())) {
                type = field.getBaseDataFilterControlType();
            }
        }
        if ("enum".equals(type)) {
            map.put("items", ComboItemUtils.buildComboItemsVO(field.getComboItems()));
        }
        //可用的比较的符号
        String compareGroupId = CompareGroupMapper.getCompareGroupId(fieldProp);
        List<CompareType> myCompareTypes = getCompareTypes(compareGroupId);
        List<CompareTypeDto> compareTypeDTOList = NoCodeFilterMetadata.get().getCompareTypeDTOList(myCompareTypes);
        map.put("compareTypes", compareTypeDTOList);

        return map;

    }


    private static String getFieldCaption(FilterField field) {
        //引用单据字段的过滤字段只显示标题的首段
        if (field.getSrcFieldProp() instanceof NoCodeRefBillProp) {
            return field.getCaption().getLocaleValue().split("\\.")[0];
        }
        return field.getCaption().toString();
    }

    private static List<CompareType> getCompareTypes(String compareGroupId) {
        List<CompareType> compareTypes = new ArrayList<>(50);
        compareTypes.addAll(NoCodeFilterMetadata.get().getCompareTypes(compareGroupId));
        return compareTypes;
    }


    public static String buildFilter(List<Map<String, Object>> filterRows, String entityNumber) {
        entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(entityNumber);
        List<FilterItem> filterItems = FilterBuilderUtils.convert(filterRows);
        return RestApiFilterBuilder.getInstance().buildFilter(filterItems, entityNumber);

    }

    public static List<Map<String, Object>> getValueList(Object value) {
        List<Map<String, Object>> valueList;
        //字符串形式时按 JSON 解析
        if (value instanceof String) {
            valueList = SerializationUtils.fromJsonStringToList((String) value, Object.class);

        } else {
            valueList = (List<Map<String, Object>>) value;
        }
        return valueList;
    }

    public static FilterCondition toFilterCondition(String formId, List<Map<String, Object>> filterRows) {
        FilterCondition filterCondition = new FilterCondition();
        filterRows.stream()
                .flatMap(row -> getSimpleFilterRowStream(formId, row))
                .forEach(filterCondition::addFilterRow);
        return filterCondition;
    }

    private static Stream<? extends SimpleFilterRow> getSimpleFilterRowStream(String formId, Map<String, Object> row) {
        String fieldName = (String) row.get("fieldName");
        String compareTypeId = (String) row.get("compareType");
        List<Object> valueList = (List<Object>) row.get("value");
        CompareTypeEnum compareType = CompareTypeEnum.getById(compareTypeId);

        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(formId);
        IDataEntityProperty fieldProp = NcEntityTypeUtil.findProperty(dt, fieldName);

        List<SimpleFilterRow> filterRowList = SimpleFilterRowConverterManager
                .getConverter(fieldProp, compareType)
                .map(c -> c.convert(fieldProp, compareType, valueList))
                .orElseGet(() -> new ArrayList<>(0));
        return filterRowList.stream();

    }


    public static void clearInvalidFilterRows(String formId, List<Map<String, Object>> configuredFilterItems) {
        if (CollectionUtils.isEmpty(configuredFilterItems)) {
            return;
        }
        //清理掉不存在的字段
        ListConfigUtils.clearNoExistField(formId, configuredFilterItems);
        //清理掉不匹配的比较类型
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(formId);
        configuredFilterItems.removeIf(item -> clearInvalidCompareType(dt, item));

    }
    private static boolean clearInvalidCompareType(MainEntityType dt, Map<String, Object> item) {
        String fieldName = (String) item.get("fieldName");
        String compareType = (String) item.get("compareType");
        IDataEntityProperty field = NcEntityTypeUtil.findProperty(dt, fieldName);
        String compareGroupId = CompareGroupMapper.getCompareGroupId(field);
        List<CompareType> compareTypes = NoCodeFilterMetadata.get().getCompareTypes(compareGroupId);
        List<String> idList = compareTypes.stream().map(CompareType::getId).collect(Collectors.toList());
        return !idList.contains(compareType);
    }

    public static void parseExpression(List<Map<String, Object>> filterInfos, String formId, DynamicObject model) {
        for (Map<String, Object> map : filterInfos) {
            Object value = map.get("value");
            List<Map<String, Object>> valueList = ListFilterConfigUtils.getValueList(value);
            map.put("value", valueList);
            for (Object obj : valueList) {
                Map<String, Object> val = (Map<String, Object>) obj;
                if (!(val.get("fieldValue") instanceof String)) {
                    continue;
                }
                String fieldValue = (String) val.get("fieldValue");
                //解析表达式的 属性值,
                if (fieldValue.contains("${model")) {
                    fieldValue = fieldValue.replace("${model.", "");
                    fieldValue = fieldValue.replace("}", "");
                    Object result = model.get(fieldValue);
                    IDataEntityProperty property = NcEntityTypeUtil.findProperty(EntityMetadataCache.getDataEntityType(formId), fieldValue);
                    //引用单据字段未赋值时取到 0L，视为空
                    if (property instanceof NoCodeRefBillProp && result instanceof Long && ((Long) result) == 0) {
                        result = null;
                    }
                    val.put("fieldValue", result);
                }
            }
        }
    }

    /**
     * 获取需要解析的属性名
     */
    public static Set<String> getNeedParseFields(List<Map<String, Object>> filterInfos) {
        Set<String> needParseFields = new HashSet<>(32);
        for (Map<String, Object> map : filterInfos) {
            Object value = map.get("value");
            List<Map<String, Object>> valueList = getValueList(value);
            map.put("value", valueList);
            for (Object obj : valueList) {
                Map<String, Object> val = (Map<String, Object>) obj;
                if (!(val.get("fieldValue") instanceof String)) {
                    continue;
                }
                String fieldValue = (String) val.get("fieldValue");
                //解析表达式的 属性值,
                if (fieldValue.contains("${model")) {
                    fieldValue = fieldValue.replace("${model.", "");
                    fieldValue = fieldValue.replace("}", "");
                    needParseFields.add(fieldValue);
                }
            }
        }
        return needParseFields;
    }


}
