// Stand-in for the platform's kd.bos.metadata.dao.MetaCacheUtils: the distributed metadata cache (in memory here).
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaCacheUtils {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private MetaCacheUtils() {
    }

    public static void removeDistributeCache(String[] numbers) {
        for (String number : numbers) {
            if (number != null) {
                CACHE.keySet().removeIf(k -> k.startsWith(number + "|"));
            }
        }
    }

    public static void removeDistributeCache(String id, String type, int index) {
        CACHE.remove(id + "|" + type + "|" + index);
    }

    public static void putDistributeCache(String number, String key, int index, String value) {
        CACHE.put(number + "|" + key + "|" + index, value);
    }
}
