/*
 * Converts filter rows given as maps into FilterItem objects, and joins filter values back into a
 * string. Each row's fieldName, fieldType and compareType are cast to String. Its value goes
 * through toValues, which accepts a single value, a collection or a JSON array string.
 */
package kd.bos.nocode.ext.metadata.entity.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;

/**
 * 过滤行（前端/配置中的 Map）与 FilterItem 之间的转换。
 */
public class FilterBuilderUtils {

    private FilterBuilderUtils() {
    }

    public static List<FilterItem> convert(List<Map<String, Object>> filterRows) {
        List<FilterItem> items = new ArrayList<>();
        // Null input gives an empty list, not null.
        if (filterRows == null) {
            return items;
        }
        for (Map<String, Object> row : filterRows) {
            FilterItem item = new FilterItem();
            item.setFieldName((String) row.get("fieldName"));
            item.setFieldType((String) row.get("fieldType"));
            item.setCompareType((String) row.get("compareType"));
            item.setValue(toValues(row.get("value")));
            items.add(item);
        }
        return items;
    }

    private static List<FilterValue> toValues(Object value) {
        // A string that starts with [ after trimming is parsed as a JSON array, e.g.
        // [{"fieldValue":"a"},"b"] gives a and b.
        if (value instanceof String && ((String) value).trim().startsWith("[")) {
            value = JSON.parseArray((String) value);
        }
        List<FilterValue> values = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                // Map elements contribute their fieldValue entry; other elements contribute
                // themselves.
                values.add(new FilterValue(v instanceof Map ? ((Map<?, ?>) v).get("fieldValue") : v));
            }
        } else if (value != null) {
            // Any other non-null value becomes a single entry; null gives an empty list.
            values.add(new FilterValue(value));
        }
        return values;
    }

    /** 值以逗号连接 */
    public static String valueList2String(List<FilterValue> valueList) {
        if (valueList == null) {
            return "";
        }
        // Null values are dropped, e.g. 1, null and x give 1,x; a null list gives an empty string.
        return valueList.stream().map(FilterValue::getFieldValue).filter(Objects::nonNull)
                .map(String::valueOf).collect(Collectors.joining(","));
    }
}
