/*
 * Turns data entities into nested maps keyed by property name, following the given type's property
 * order. Values are converted recursively by toValue: entry collections become lists of maps and
 * referenced objects become maps, each read through its own runtime type.
 */
package kd.bos.nocode.restapi.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 数据包按类型的属性序列化为 map：引用对象为其 map，分录为 map 列表，多语言文本取当前语言的值
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    public static List<Map<String, Object>> serializeToMap(DynamicObject[] objs, DynamicObjectType type) {
        List<Map<String, Object>> rows = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            rows.add(toMap(obj, type));
        }
        return rows;
    }

    public static Map<String, Object> serializeToMap(DynamicObject obj, DynamicObjectType type) {
        // A null object gives null rather than an empty map.
        return obj == null ? null : toMap(obj, type);
    }

    private static Map<String, Object> toMap(DynamicObject obj, DynamicObjectType type) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            // Properties the type declares but the object does not carry are omitted rather than
            // written as null.
            if (obj.containsProperty(p.getName())) {
                row.put(p.getName(), toValue(obj.get(p.getName())));
            }
        }
        return row;
    }

    private static Object toValue(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject item : (DynamicObjectCollection) value) {
                // Each entry row is read with its own type, not the parent's, so its entry-level
                // properties are included.
                list.add(toMap(item, item.getDynamicObjectType()));
            }
            return list;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            // A referenced object is expanded with all of its properties, which recurses into its
            // own references.
            return toMap(ref, ref.getDynamicObjectType());
        }
        return value;
    }
}
