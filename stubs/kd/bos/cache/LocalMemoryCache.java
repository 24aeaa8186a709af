// Stand-in for the platform's kd.bos.cache.LocalMemoryCache: an in-memory cache whose items expire after the configured
// timeout and whose oldest items give way beyond the configured count.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final long timeoutMs;
    private final int maxItems;
    private final Map<String, Object[]> items = new LinkedHashMap<>();

    LocalMemoryCache(CacheConfigInfo info) {
        this.timeoutMs = info.getTimeout() * 1000L;
        this.maxItems = info.getMaxItemSize();
    }

    public synchronized Object get(String key) {
        Object[] item = items.get(key);
        if (item != null && timeoutMs > 0 && System.currentTimeMillis() - (Long) item[1] > timeoutMs) {
            items.remove(key);
            return null;
        }
        return item == null ? null : item[0];
    }

    public synchronized void put(String key, Object value) {
        items.remove(key);
        items.put(key, new Object[]{value, System.currentTimeMillis()});
        if (maxItems > 0 && items.size() > maxItems) {
            items.remove(items.keySet().iterator().next());
        }
    }

    public synchronized void remove(String key) {
        items.remove(key);
    }

    public synchronized void clear() {
        items.clear();
    }
}
