// Stand-in for the platform's kd.bos.cache.DistributeSessionlessCache: the distributed cache, kept in memory in this process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** In memory the value is kept until removed. */
    public void put(String key, Object value, int timeout, java.util.concurrent.TimeUnit unit) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
