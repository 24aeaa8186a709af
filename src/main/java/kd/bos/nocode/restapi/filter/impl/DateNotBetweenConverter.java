/*
 * Expresses a "date not between" filter as two rows on the same field. One row uses the DATE_LT
 * mapping with the lower bound and the other uses the DATE_BT mapping with the upper bound. Both
 * keys come from CompareTypeMapper for this field, and the incoming compareTypeEnum is not
 * consulted.
 */
package kd.bos.nocode.restapi.filter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.constant.CompareTypeMapper;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.filter.SimpleFilterRowConverter;

public class DateNotBetweenConverter implements SimpleFilterRowConverter {
    @Override
    public List<SimpleFilterRow> convert(final IDataEntityProperty fieldProp,
                                         final CompareTypeEnum compareTypeEnum,
                                         final List<Object> valueList) {
        // Exactly two values are required, lower bound first and upper bound second; any other
        // count, including an empty list, raises RestApiException.
        if (valueList.size() != 2) {
            throw new RestApiException("日期不在...中，参数异常");
        }
        // Both bounds are cast to String, so a non-string element fails here with
        // ClassCastException.
        String min = (String) valueList.get(0);
        String max = (String) valueList.get(1);
        String fieldName = fieldProp.getName();
        String ltKey = CompareTypeMapper.getMapperKey(fieldProp, CompareTypeEnum.DATE_LT);
        String btKey = CompareTypeMapper.getMapperKey(fieldProp, CompareTypeEnum.DATE_BT);
        SimpleFilterRow minFilterRow = new SimpleFilterRow("", ltKey, fieldName, "", "0", getFilterValues(min));
        SimpleFilterRow maxFilterRow = new SimpleFilterRow("", btKey, fieldName, "", "0", getFilterValues(max));
        // The order matters: the DATE_LT row with the lower bound comes first, then the DATE_BT
        // row with the upper bound.
        List<SimpleFilterRow> simpleFilterRows = new ArrayList<>(2);
        simpleFilterRows.add(minFilterRow);
        simpleFilterRows.add(maxFilterRow);
        return simpleFilterRows;
    }

    /**
     * Wraps one string in a single-element FilterValue list; despite its parameter name, it is
     * used for both bounds.
     */
    private List<FilterValue> getFilterValues(String min) {
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(min);
        List<FilterValue> filterValues = new ArrayList<>(1);
        filterValues.add(filterValue);
        return filterValues;
    }
}
