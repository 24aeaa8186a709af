// Stand-in for the platform's kd.bos.dataentity.utils.OrmUtils.
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {

    private static final Map<Class<?>, Boolean> CREATED = new ConcurrentHashMap<>();

    private OrmUtils() {
    }

    /** A copy of a data entity with copies of its entry rows and texts (the same referenced rows). */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // This stub ignores onlyDbProperty and copies every property, while the platform skips
        // non-database properties when the flag is true.
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            Object v = source.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                ((DynamicObjectCollection) v).forEach(r -> rows.add((DynamicObject) clone(r, onlyDbProperty, clearPrimaryKeyValue)));
            } else if (v instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) v);
                copy.set(p.getName(), text);
            } else if (!(clearPrimaryKeyValue && p == source.getDataEntityType().getPrimaryKey())) {
                copy.set(p.getName(), v);
            }
        }
        return copy;
    }

    /** The same, of the given type (the source's own here). */
    public static Object clone(DynamicObject source, kd.bos.dataentity.metadata.IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // This stub ignores type, so the copy keeps the source's type, while the platform's
        // OrmUtils clones into the given type.
        return clone(source, onlyDbProperty, clearPrimaryKeyValue);
    }

    public static DataEntityType getDataEntityType(Class<?> type) {
        DataEntityType dt = new DataEntityType(type);
        CREATED.computeIfAbsent(type, t -> {
            dt.createTable();
            return true;
        });
        return dt;
    }
}
