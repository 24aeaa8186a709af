/*
 * Keeps an in-process singleton cache in one ConcurrentHashMap, where each key holds either a
 * String or a nested field-to-String map. The plain and field accessors check the stored type, so
 * reading a key through the wrong accessor gives null instead of failing.
 */
package kd.bos.nocode.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 无代码缓存：键值与键下的字段（hash）两种存取。
 */
public class NoCodeCacheService {

    /**
     * Created eagerly at class load, so every getInstance call shares this one map.
     */
    private static final NoCodeCacheService INSTANCE = new NoCodeCacheService();

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    private NoCodeCacheService() {
    }

    public static NoCodeCacheService getInstance() {
        return INSTANCE;
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public String get(String key) {
        Object value = cache.get(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * computeIfAbsent creates the field map atomically on first use. The key must not already hold
     * a plain String, or the cast throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public void put(String key, String field, String value) {
        ((Map<String, String>) cache.computeIfAbsent(key, k -> new ConcurrentHashMap<String, String>())).put(field, value);
    }

    public String get(String key, String field) {
        Object fields = cache.get(key);
        // Gives null when the key is absent, holds a plain String, or lacks the field.
        return fields instanceof Map ? (String) ((Map<?, ?>) fields).get(field) : null;
    }

    /**
     * Drops the key whichever form it holds, including the whole field map.
     */
    public void remove(String key) {
        cache.remove(key);
    }

    public void remove(String key, String field) {
        Object fields = cache.get(key);
        if (fields instanceof Map) {
            ((Map<?, ?>) fields).remove(field);
        }
    }
}
