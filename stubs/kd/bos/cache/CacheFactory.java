// Stand-in for the platform's kd.bos.cache.CacheFactory: local memory caches in this process, by account and region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> caches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo info) {
        return caches.computeIfAbsent(accountId + "/" + region, k -> new LocalMemoryCache(info));
    }
}
