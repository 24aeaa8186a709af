/*
 * Rebuilds a nested data package from flat query rows, where each row carries header fields plus
 * one entry row's fields under dotted names. queryObjToLoadObj first sorts the select list into
 * header fields, copied from the first row, and entry fields grouped by entry name. A second pass
 * then walks every row and creates one entry row per distinct entry id. Source names are read with
 * an optional parent prefix, while target names stay plain.
 */
package kd.bos.nocode.restapi.handle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * 查询结果（平铺的行，一行一条分录）转为加载形式的数据包
 */
public class QueryApiFormatUtil {

    private QueryApiFormatUtil() {
    }

    /**
     * 同一单据的查询行转为一个 targetType 的数据包：单据头字段取第一行，"分录.字段" 按分录 id 分组成分录行
     */
    public static DynamicObject queryObjToLoadObj(List<DynamicObject> srcList, DynamicObjectType targetType,
                                                  Set<String> select, String fullParentPropName) {
        // Null or empty input yields null rather than an empty object.
        if (srcList == null || srcList.isEmpty()) {
            return null;
        }
        // With fullParentPropName "bill", header field "name" is read as "bill.name" and entry
        // field "entry.qty" as "bill.entry.qty"; a null parent name means no prefix.
        String prefix = fullParentPropName == null ? "" : fullParentPropName + ".";
        DynamicObject first = srcList.get(0);
        DynamicObject target = new DynamicObject(targetType);
        Map<String, Set<String>> entrySelects = new LinkedHashMap<>();
        for (String s : select) {
            String name = s.trim();
            int dot = name.indexOf('.');
            // For "entry.qty" the lookup uses "entry", names without a dot are looked up whole,
            // and names unknown to the target type are dropped.
            IDataEntityProperty prop = targetType.getProperty(dot > 0 ? name.substring(0, dot) : name);
            if (prop == null) {
                continue;
            }
            // Entry names count only when dotted: a bare entry name, or a dotted name on a
            // non-entry field, adds nothing.
            if (prop instanceof EntryProp) {
                if (dot > 0) {
                    entrySelects.computeIfAbsent(prop.getName(), k -> new java.util.LinkedHashSet<>()).add(name.substring(dot + 1));
                }
            } else if (dot < 0 && first.getDataEntityType().getProperty(prefix + name) != null) {
                // Header values come only from the first row, and only when the source type has
                // the prefixed property.
                target.set(name, first.get(prefix + name));
            }
        }
        entrySelects.forEach((entryName, fields) -> {
            EntryProp entryProp = (EntryProp) targetType.getProperty(entryName);
            DynamicObjectType entryType = entryProp.getDynamicCollectionItemPropertyType();
            DynamicObjectCollection rows = target.getDynamicObjectCollection(entryName);
            Map<Object, DynamicObject> byId = new LinkedHashMap<>();
            for (DynamicObject src : srcList) {
                // Rows without the entry id column or with a null id are skipped, and a repeated
                // id is skipped too, so each entry row is added once in first-seen order; rows
                // with entry ids 7, 7, 8 give two entry rows.
                Object entryId = src.getDataEntityType().getProperty(prefix + entryName + ".id") != null ? src.get(prefix + entryName + ".id") : null;
                if (entryId == null || byId.containsKey(entryId)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(entryType);
                row.set("id", entryId);
                for (String f : fields) {
                    // A field is copied only when both the entry type and the source row have it.
                    if (entryType.getProperty(f) != null && src.getDataEntityType().getProperty(prefix + entryName + "." + f) != null) {
                        row.set(f, src.get(prefix + entryName + "." + f));
                    }
                }
                byId.put(entryId, row);
                rows.add(row);
            }
        });
        return target;
    }
}
