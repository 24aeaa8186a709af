/*
 * Returns the local in-memory cache for a cache type and key within the current account, creating
 * it on first access. Every cache made here shares one static configuration.
 */
package kd.bos.nocode.restapi.core.util;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.entity.cache.CacheKeyUtil;

/**
 * 本地缓存工具：按缓存类型和键取（没有则建）本地内存缓存
 */
public class LocalCacheUtil {

    private static final CacheConfigInfo INFO = new CacheConfigInfo();

    static {
        INFO.setTimeout(30 * 60);
        // The same settings object is passed on each call, so any change here affects every cache
        // created through this class.
        INFO.setMaxItemSize(1000);
    }

    private LocalCacheUtil() {
    }

    public static Object getCacheByKey(String type, String key) {
        // The name combines type and key as "type_key" and the cache is scoped by account id, so
        // the same name in two accounts refers to different caches.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), type + "_" + key, INFO);
    }
}
