// Stand-in for the platform's kd.bos.cache.CacheFactory: local memory caches in this process, by account and region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> caches = new ConcurrentHashMap<>();
    private final DistributeSessionlessCache distributeCache = new DistributeSessionlessCache();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo info) {
        return caches.computeIfAbsent(accountId + "/" + region, k -> new LocalMemoryCache(info));
    }

    /** The region names the cache server; this process has one, so all regions share one key space. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return distributeCache;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
