/*
 * Serializes loaded entity objects into response maps. toMapListRoot keeps the primary key plus
 * each selected field the object carries, rounds decimals with scaled and converts values with
 * toValue; toMap runs it for one object and can turn the values into strings.
 * toMapListRootByColumn produces display text per column through toText and recurses into entries
 * selected as "entry.field". toValue and toText are shared by both paths.
 */
package kd.bos.nocode.restapi.handle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DecimalProp;

/**
 * 数据包转 map：只含 selectSet 中的字段；多语言文本取当前语言的值，基础资料转为 {id, number, name}，日期转为 yyyy-MM-dd HH:mm:ss。
 * (minimal: what the card queries, card schemas, process centre and the callers of toMap need)
 */
public class PropertyHandleUtil {

    private PropertyHandleUtil() {
    }

    public static List<Map<String, Object>> toMapListRoot(String entityNumber, String root, DynamicObject[] objs, Set<String> selectSet) {
        List<Map<String, Object>> rows = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            Map<String, Object> row = new LinkedHashMap<>();
            // 根对象总带上主键
            row.put("id", obj.getPkValue());
            // Selected fields the object does not carry are skipped, and map order follows the
            // iteration order of selectSet.
            for (String field : selectSet) {
                if (obj.containsProperty(field)) {
                    // 以字段的属性名为键
                    IDataEntityProperty prop = obj.getDataEntityType().getProperty(field);
                    // When the type has no property for the select string, the raw string becomes
                    // the key; scaling runs before toValue, so a rounded BigDecimal is passed
                    // through unchanged.
                    row.put(prop == null ? field : prop.getName(), toValue(scaled(prop, obj.get(field))));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * 一条数据转 map（主键 id 及 selectSet 中的字段）；useFormatStringValue 时简单值转为字符串
     */
    public static Map<String, Object> toMap(Object pk, String entityNumber, String root, DynamicObject obj,
                                            Set<String> selectSet, boolean useFormatStringValue) {
        // A one-element array always yields exactly one row, so get(0) is safe here.
        Map<String, Object> row = toMapListRoot(entityNumber, root, new DynamicObject[]{obj}, selectSet).get(0);
        // The caller's key replaces the one read from the object.
        row.put("id", pk);
        if (useFormatStringValue) {
            // Reference maps and nulls are kept as they are; other values are turned into strings,
            // for example BigDecimal 12.50 becomes "12.50" and true becomes "true".
            row.replaceAll((k, v) -> v == null || v instanceof Map ? v : String.valueOf(v));
        }
        return row;
    }

    private static Object toValue(Object value) {
        if (value instanceof java.util.Date) {
            // A new formatter on each call, because SimpleDateFormat is not thread-safe.
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value);
        }
        // The concrete LocaleString is checked first so it yields its current-language value;
        // other ILocaleString implementations fall back to toString.
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof ILocaleString) {
            return value.toString();
        }
        // A referenced object is reduced to id plus number and name where present, and those
        // values are converted recursively, so a localized name arrives as plain text.
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", ref.getPkValue());
            for (String field : new String[]{"number", "name"}) {
                if (ref.containsProperty(field)) {
                    map.put(field, toValue(ref.get(field)));
                }
            }
            return map;
        }
        return value;
    }

    /**
     * 数据按列转 map：主键 id 及 selectSet 中各列的显示文本（引用取名称，多选以逗号连接）；
     * 字段名相对 root（分录行上的 "分录.字段" 去掉前缀），"分录.字段" 按分录行列出
     */
    public static List<Map<String, Object>> toMapListRootByColumn(String entityNumber, String root, DynamicObject[] objs, Set<String> selectSet) {
        // "$" marks the top level, where nothing is stripped; under root "entryentity" the select
        // "entryentity.qty" becomes "qty".
        String prefix = "$".equals(root) ? "" : root + ".";
        List<Map<String, Object>> rows = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", obj.getPkValue());
            Map<String, Set<String>> entrySelects = new LinkedHashMap<>();
            for (String select : selectSet) {
                String field = select.startsWith(prefix) ? select.substring(prefix.length()) : select;
                int dot = field.indexOf('.');
                // Only a dotted name whose first segment is an entry collection on this object is
                // grouped; other dotted names, such as a reference path, take the plain-field
                // branch below.
                if (dot > 0 && obj.containsProperty(field.substring(0, dot)) && obj.get(field.substring(0, dot)) instanceof DynamicObjectCollection) {
                    // The unstripped field is stored; the recursive call strips the prefix using
                    // the entry name as its root, so "entryentity.qty" grouped here is read as
                    // "qty" one level down.
                    entrySelects.computeIfAbsent(field.substring(0, dot), k -> new LinkedHashSet<>()).add(field);
                } else if (obj.containsProperty(field) && !"id".equals(field)) {
                    // 主键保持其值（调用方按主键值对应行）；数字按字段的小数位数显示
                    row.put(field, toText(scaled(obj.getDataEntityType().getProperty(field), obj.get(field))));
                }
            }
            // Entry columns are added after the plain columns, one list of row maps per entry, and
            // each nested row carries its own "id".
            entrySelects.forEach((entry, fields) -> row.put(entry, toMapListRootByColumn(entityNumber, entry,
                    obj.getDynamicObjectCollection(entry).toArray(new DynamicObject[0]), fields)));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 小数字段的值按字段的小数位数（库中的列可能有更多位）
     */
    public static Object scaled(IDataEntityProperty prop, Object value) {
        if (value instanceof BigDecimal && prop instanceof DecimalProp) {
            // HALF_UP rounding: with scale 2, 3.14159 becomes 3.14 and 2.345 becomes 2.35; a null
            // property or a non-BigDecimal value is returned unchanged.
            return ((BigDecimal) value).setScale(((DecimalProp) prop).getScale(), RoundingMode.HALF_UP);
        }
        return value;
    }

    private static String toText(Object value) {
        // Null stays null so the column holds no value instead of the text "null".
        if (value == null) {
            return null;
        }
        if (value instanceof java.util.Collection) {
            java.util.StringJoiner sj = new java.util.StringJoiner(",");
            for (Object item : (java.util.Collection<?>) value) {
                // Multi-select rows that carry "fbasedataid" are replaced by the object they point
                // to, so their name is used; null texts are dropped, two items named A and B give
                // "A,B", and an empty collection gives "".
                String text = toText(item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                        ? ((DynamicObject) item).get("fbasedataid") : item);
                if (text != null) {
                    sj.add(text);
                }
            }
            return sj.toString();
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so 1E+3 is written as "1000".
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            // The name goes through toValue so a localized name gives current-language text;
            // without a name the primary key is shown instead.
            return ref.containsProperty("name") ? String.valueOf(toValue(ref.get("name"))) : String.valueOf(ref.getPkValue());
        }
        // Other values still pass through toValue, so dates come out as yyyy-MM-dd HH:mm:ss.
        return String.valueOf(toValue(value));
    }
}
