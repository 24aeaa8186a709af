/*
 * Builds small mutable maps from one, two or three key-value pairs, keeping insertion order. When
 * the same key is passed twice, the later value replaces the earlier one and the map holds fewer
 * entries.
 */
package kd.bos.nocode.restapi.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 快速构造可修改的 Map（保持键的放入顺序）。
 */
public final class Maps {

    private Maps() {
    }

    public static <K, V> Map<K, V> of(K k1, V v1) {
        // Capacity 2 at load factor 0.75 gives a resize threshold of 1.5, so the single entry fits
        // without rehashing; capacity 4 below allows 3 entries.
        Map<K, V> map = new LinkedHashMap<>(2);
        map.put(k1, v1);
        return map;
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
        Map<K, V> map = new LinkedHashMap<>(4);
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    /**
     * 三组键值的值类型常常各不相同，统一为 Object
     */
    public static <K> Map<K, Object> of(K k1, Object v1, K k2, Object v2, K k3, Object v3) {
        Map<K, Object> map = new LinkedHashMap<>(4);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        return map;
    }
}
