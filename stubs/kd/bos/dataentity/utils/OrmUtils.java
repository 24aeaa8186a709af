// Stand-in for the platform's kd.bos.dataentity.utils.OrmUtils.
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {

    private static final Map<Class<?>, Boolean> CREATED = new ConcurrentHashMap<>();

    private OrmUtils() {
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
