/*
 * Turns a list of map entries, each holding a "fieldValue", into SimpleFilterRow conditions on one
 * field. A blank value becomes its own empty-check row, and the other values become equality rows
 * joined by or, wrapped in parentheses when there are two or more. convert runs the flow:
 * getEmptyValueMapItem takes the blank entry out of the caller's list, and getFilterValues wraps
 * each value for its row.
 */
package kd.bos.nocode.restapi.filter.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.constant.CompareTypeMapper;
import kd.bos.nocode.restapi.filter.SimpleFilterRowConverter;
import kd.bos.orm.util.CollectionUtils;

/**
 * <p>状态是其中一个的处理方法。
 * <p>将多个筛选值转换为多个 = 条件，用括号分组，以 or 关联；
 * <p>空值单独转换为为空条件。
 */
public class EnumEqConverter implements SimpleFilterRowConverter {
    @Override
    public List<SimpleFilterRow> convert(final IDataEntityProperty fieldProp,
                                         final CompareTypeEnum compareTypeEnum,
                                         final List<Object> valueList) {
        // Null or empty input yields an empty list rather than null.
        if (CollectionUtils.isEmpty(valueList)) {
            return new ArrayList<>(0);
        }
        String fieldName = fieldProp.getName();
        List<SimpleFilterRow> simpleFilterRows = new ArrayList<>(valueList.size());
        // 如果有空值，转换之前需要删除，空值情况转换为 isnull 即可。值列表改为非空值列表。
        Map<String, Object> emptyValueMap = getEmptyValueMapItem(valueList);
        // The blank entry has already been removed from the caller's list, so valueList below
        // holds only the remaining values. Only the first blank entry is removed.
        if (Objects.nonNull(emptyValueMap)) {
            String mapperKey = CompareTypeMapper.getMapperKey(fieldProp, CompareTypeEnum.EMPTY);
            // The fifth argument is "1" when values remain, which links this row to the next ones
            // with or, and "0" when this is the only row. For example, values [A, blank, B] give:
            // empty-check or (A or B).
            SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", mapperKey, fieldName, "", valueList.isEmpty() ? "0" : "1", new ArrayList<>(0));
            simpleFilterRows.add(simpleFilterRow);
        }
        int notEmptySize = valueList.size();
        // 去掉空值后没有值，则直接返回。
        if (notEmptySize == 0) {
            return simpleFilterRows;
        }
        // Each element must be a map; any other element type fails here with a ClassCastException.
        Map<String, Object> firstItem = (Map<String, Object>) valueList.get(0);
        Map<String, Object> lastItem = (Map<String, Object>) valueList.get(notEmptySize - 1);

        String mapperKey = CompareTypeMapper.getMapperKey(fieldProp, compareTypeEnum);
        // A single remaining value gives one plain row with "0" and no parentheses.
        if (notEmptySize == 1) {
            List<FilterValue> filterValues = getFilterValues(firstItem);
            SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", mapperKey, fieldName, "", "0", filterValues);
            simpleFilterRows.add(simpleFilterRow);
            return simpleFilterRows;
        }
        // 左括号，or
        SimpleFilterRow firstSimpleFilterRow = new SimpleFilterRow("(", mapperKey, fieldName, "", "1", getFilterValues(firstItem));
        simpleFilterRows.add(firstSimpleFilterRow);
        // Covers only the middle rows, not the first or the last. With three values, only index 1
        // runs.
        for (int i = 1; i < notEmptySize - 1; i++) {
            Map<String, Object> valueItem = (Map<String, Object>) valueList.get(i);
            // or
            SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", mapperKey, fieldName, "", "1", getFilterValues(valueItem));
            simpleFilterRows.add(simpleFilterRow);
        }
        // 右括号
        SimpleFilterRow lastSimpleFilterRow = new SimpleFilterRow("", mapperKey, fieldName, ")", "0", getFilterValues(lastItem));
        simpleFilterRows.add(lastSimpleFilterRow);
        return simpleFilterRows;
    }

    private Map<String, Object> getEmptyValueMapItem(List<Object> valueList) {
        Iterator<Object> iterator = valueList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> valueMap = (Map<String, Object>) iterator.next();
            // Any value that StringUtils.isBlank accepts counts as empty. The iterator removal
            // keeps the loop valid while the caller's list shrinks.
            if (StringUtils.isBlank(valueMap.get("fieldValue"))) {
                iterator.remove();
                return valueMap;
            }
        }
        return null;
    }

    /**
     * Each row compares against exactly one value, so the list always has one element.
     */
    private List<FilterValue> getFilterValues(Map<String, Object> valueItem) {
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(valueItem.get("fieldValue"));
        List<FilterValue> filterValues = new ArrayList<>(1);
        filterValues.add(filterValue);
        return filterValues;
    }
}
