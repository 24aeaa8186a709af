/*
 * Turns filter row maps into FilterItem objects and passes them to the shared FormulaFilterBuilder
 * instance, which returns a filter string.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.restapi.filter.impl.FormulaFilterBuilder;
import kd.bos.nocode.utils.NcEntityTypeUtil;

public class FormulaFilterUtils {

    private FormulaFilterUtils() {
    }

    public static String buildFilter(List<Map<String, Object>> filterRows, String formId) {
        // The form id is first resolved to its real bill entity number, and that number, not the
        // form id, is passed to the builder.
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        List<FilterItem> filterItems = FilterBuilderUtils.convert(filterRows);
        return FormulaFilterBuilder.getInstance().buildFilter(filterItems, entityNumber);
    }

    /**
     * Performs the same conversion without a form, calling the builder overload that takes no
     * entity number.
     */
    public static String buildFilter(List<Map<String, Object>> filterRows) {
        List<FilterItem> filterItems = FilterBuilderUtils.convert(filterRows);
        return FormulaFilterBuilder.getInstance().buildFilter(filterItems);
    }
}
