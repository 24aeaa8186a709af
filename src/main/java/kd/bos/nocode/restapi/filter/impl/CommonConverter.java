/*
 * Turns one field, compare type and value list into a single filter row without changing the
 * values. Each value is wrapped in its own FilterValue. The compare type is mapped, through
 * CompareTypeMapper, to the key that the row expects for this field.
 */
package kd.bos.nocode.restapi.filter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.constant.CompareTypeMapper;
import kd.bos.nocode.restapi.filter.SimpleFilterRowConverter;

/**
 * <p>默认Converter。只用于告知筛选操作符、值列表、字段名称为多少，不做任何转换。
 */
public class CommonConverter implements SimpleFilterRowConverter {
    @Override
    public List<SimpleFilterRow> convert(final IDataEntityProperty fieldProp,
                                         final CompareTypeEnum compareTypeEnum,
                                         final List<Object> valueList) {
        String fieldName = fieldProp.getName();
        List<SimpleFilterRow> simpleFilterRows = new ArrayList<>(1);
        // The row is built even when valueList is empty, so exactly one row is always returned; in
        // that case it carries no values.
        List<FilterValue> filterValues = new ArrayList<>(valueList.size());
        valueList.forEach(v -> {
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(v);
            filterValues.add(filterValue);
        });
        String mapperKey = CompareTypeMapper.getMapperKey(fieldProp, compareTypeEnum);
        // The empty strings and "0" are fixed constructor arguments, the same on every call; only
        // the key, field name and values vary.
        SimpleFilterRow simpleFilterRow = new SimpleFilterRow("", mapperKey, fieldName, "", "0", filterValues);
        simpleFilterRows.add(simpleFilterRow);
        return simpleFilterRows;
    }
}
