/*
 * Converts option lists into front-end maps holding value and name, keeping the list order. One
 * overload takes design-time SelectItem lists and the other takes runtime ValueMapItem lists.
 */
package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ValueMapItem;

/**
 * 下拉项转为前端用的 {value, name} 列表。
 */
public class ComboItemUtils {

    private ComboItemUtils() {
    }

    /** 设计时的自定义选项转为前端用的 {value, name} 列表 */
    public static List<Map<String, Object>> buildComboItemsVOByComboItems(List<kd.bos.nocode.ext.metadata.entity.field.SelectItem> items) {
        // A null list throws; an empty list gives an empty result.
        List<Map<String, Object>> result = new ArrayList<>(items.size());
        for (kd.bos.nocode.ext.metadata.entity.field.SelectItem item : items) {
            Map<String, Object> vo = new LinkedHashMap<>(2);
            vo.put("value", item.getValue());
            // Falls back to the raw value when the label is null, so value "1" without a label
            // gives name "1"; otherwise the label's toString is used.
            vo.put("name", item.getLabel() == null ? item.getValue() : item.getLabel().toString());
            result.add(vo);
        }
        return result;
    }

    public static List<Map<String, Object>> buildComboItemsVO(List<ValueMapItem> items) {
        List<Map<String, Object>> result = new ArrayList<>(items.size());
        for (ValueMapItem item : items) {
            Map<String, Object> vo = new LinkedHashMap<>(2);
            vo.put("value", item.getValue());
            // Uses the same fallback, based on the item name.
            vo.put("name", item.getName() == null ? item.getValue() : item.getName().toString());
            result.add(vo);
        }
        return result;
    }
}
