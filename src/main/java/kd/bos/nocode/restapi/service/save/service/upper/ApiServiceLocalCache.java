/*
 * Keeps per-entity caches for the save API inside an account-scoped local memory cache: blank data
 * entities per org and user, basedata primary keys, and basedata objects grouped by type.
 * getEntityCache is the entry point for every get and put. It returns the entity's map, discarding
 * and rebuilding it once its creation time is more than 30 minutes old, so all of an entity's
 * cached parts expire together. The put methods stamp incoming keys in access-ordered LRU maps and
 * purge cached keys that were evicted or stale before adding new ones. The get methods hand back
 * copies.
 */
package kd.bos.nocode.restapi.service.save.service.upper;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.nocode.restapi.core.util.LocalCacheUtil;

class ApiServiceLocalCache {

    private static final String LOCALCACHE_ID = "ApiServiceLocalCache20";
    
    private static final String TYPE_ENTITY_CACHE_TIME = "CACHE_TIME";    //实体元数据缓存时间，缓存时间结束后，清空缓存，重新缓存

    private static final String TYPE_BLANK_DATAENTITY = "BLANK_DATA";  
    private static final String TYPE_BASE_PKS = "BASE_PKS";
    private static final String LRU_BASE_PKS = "LRU_BASE_PKS";
    
    private static final String TYPE_BASE_OBJ = "BASE_OBJ";
    private static final String LRU_BASE_OBJ = "LRU_BASE_OBJ";

    /**
     * Passed to setTimeout together with the item and memory limits; 6*60*60 gives 21600.
     */
    private static final int CACHE_TIME_OUT = 6*60*60;
    private static final int CACHE_MAX_ITEM_SIZE = 20;
    private static final int CACHE_MAX_MEM_SIZE = 300;
    
    /**
     * 30 minutes, or 1,800,000 ms. It applies both to whole entity maps and to individual key and
     * object entries through their LRU timestamps.
     */
    private static final long ENTITY_CACHE_TIME_OUT = 30 * 60 * 1000L;
    private static final long BLANK_DATA_TIME_OUT = 30 * 60 * 1000L;
    
    private final static int BASE_PKS_MAX_SIZE = 10000;
    private final static int BASE_OBJ_MAX_SIZE = 1000;

    private static final CacheConfigInfo info = new CacheConfigInfo();
    static {
        info.setTimeout(CACHE_TIME_OUT);
        info.setMaxItemSize(CACHE_MAX_ITEM_SIZE);
        info.setMaxMemSize(CACHE_MAX_MEM_SIZE);
    }

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), LOCALCACHE_ID, info);
    }
    
    /**
     * A separate cache keyed by entity number, reached through LocalCacheUtil; here only
     * clearEntityCache uses it.
     */
    private static LocalMemoryCache getLocalCache(String entityNumber) {
    	return (LocalMemoryCache)LocalCacheUtil.getCacheByKey("ApiBlankDataEntity", entityNumber);
    }
    
    protected static void clear() {
    	getLocalCache().clear();
    }
    
    /**
     * Clears the entity's separate cache and drops its map from the account cache, so the next
     * getEntityCache starts fresh.
     */
    protected static void clearEntityCache(String entityNumber) {
    	getLocalCache(entityNumber).clear();
    	getLocalCache().remove(entityNumber);
    }
    
    protected static Map<Object, Object> getEntityCache(String entityNumber) {
    	LocalMemoryCache localMemoryCache = getLocalCache();
    	Map<Object, Object> entityCache = (Map<Object, Object>) localMemoryCache.get(entityNumber);
    	if (entityCache != null) {
    		Date cacheTime = (Date) entityCache.get(TYPE_ENTITY_CACHE_TIME);
    		// A map without a timestamp gets one now, so it ages from this point instead of never
    		// expiring.
    		if (cacheTime == null) {
    			// 额外设置缓存时间防止出现异常缓存
    			entityCache.put(TYPE_ENTITY_CACHE_TIME, new Date());
    		} else if (isTimeOut(cacheTime, ENTITY_CACHE_TIME_OUT)) {
    			// 实体元数据的缓存时间超过设定时间，清空缓存，重新初始化
    			localMemoryCache.remove(entityNumber);
    			entityCache = null;
    		}
    	}
    	/***
         * 当数据实体的缓存已清空时，应该重新初始化
         */
        if (entityCache == null) {
        	// ConcurrentHashMap, so concurrent callers can read and write one entity map; it
        	// rejects null keys and values.
        	entityCache = new ConcurrentHashMap<Object, Object>(4);
        	entityCache.put(TYPE_ENTITY_CACHE_TIME, new Date());
        	localMemoryCache.put(entityNumber, entityCache);
        }
    	return entityCache;
    }

    private static String makeBlankDataEntityCacheKey(String orgId, String userId) {
    	// For example, orgId "100" and userId "7" give "BLANK_DATA_100_7", so each org and user
    	// pair has its own blank entity.
    	return String.format("%s_%s_%s", TYPE_BLANK_DATAENTITY, orgId, userId);
    }
    
    protected static DynamicObject getBlankDataEntity(String entityNumber, String orgId, String userId) {
    	Map<Object, Object> entityCache = getEntityCache(entityNumber);
    	String cacheKey = makeBlankDataEntityCacheKey(orgId, userId);
    	BlankDataEntityInfo blankDataEntityInfo = (BlankDataEntityInfo)entityCache.get(cacheKey);
    	if (blankDataEntityInfo == null) {
    		return null;
    	}
    	// Besides the age of the entity map, each blank entity expires on its own once the time
    	// BlankDataEntityInfo reports is more than 30 minutes past.
    	if (isTimeOut(blankDataEntityInfo.getCacheTime(), BLANK_DATA_TIME_OUT)) {
    		return null;
    	}
    	return blankDataEntityInfo.getDataEntity();
    }
    
    protected static void putBlankDataEntity(String entityNumber, String orgId, String userId, DynamicObject dataEntity) {
    	Map<Object, Object> entityCache = getEntityCache(entityNumber);
    	String cacheKey = makeBlankDataEntityCacheKey(orgId, userId);
    	entityCache.put(cacheKey, new BlankDataEntityInfo(dataEntity));
    }

    protected static Map<BasedataItem, Object> getBasePKs(String entityNumber) {
    	Map<Object, Object> entityCache = getEntityCache(entityNumber);
        Map<BasedataItem, Object> cacheBasePKs = (Map<BasedataItem, Object>)entityCache.get(TYPE_BASE_PKS);
        if (cacheBasePKs == null) {
        	return null;
        }
        // A copy, so callers can change the result without touching the cache.
        Map<BasedataItem, Object> map = new HashMap<BasedataItem, Object>(cacheBasePKs);
        return map;
    }

    protected static void putBasePKs(String entityNumber, Map<BasedataItem, Object> basePKs) {
        Map<Object, Object> entityCache = getEntityCache(entityNumber);
        Map<BasedataItem, Object> cacheBasePKs = (Map<BasedataItem, Object>) entityCache.get(TYPE_BASE_PKS);
        Map<BasedataItem, Long> lruBasePKs = (Map<BasedataItem, Long>) entityCache.get(LRU_BASE_PKS);
        if (cacheBasePKs == null) {
            cacheBasePKs = new ConcurrentHashMap<BasedataItem, Object>();
            entityCache.put(TYPE_BASE_PKS, cacheBasePKs);
        }
        if (lruBasePKs == null) {
        	// Access-ordered LinkedHashMap: each put or get moves the key to the end, and
        	// removeEldestEntry drops the least recently used key once the size passes 10000. The
        	// map is not thread-safe, hence the synchronized block below.
        	lruBasePKs = new LinkedHashMap<BasedataItem, Long>(BASE_PKS_MAX_SIZE, 0.75F, true){
                private static final long serialVersionUID = 1L;
                protected boolean removeEldestEntry(Map.Entry<BasedataItem, Long> pEldest) {
                    return size() > BASE_PKS_MAX_SIZE;
                  }
            };
            entityCache.put(LRU_BASE_PKS, lruBasePKs);
        }

        Long timestamp = System.currentTimeMillis();
        // Incoming keys are stamped first so the purge loop that follows keeps them. A cached key
        // is dropped if the LRU map evicted it or its stamp is older than 30 minutes: a key
        // stamped at t is removed by a put at t plus 31 minutes.
        synchronized (lruBasePKs) {
        for (BasedataItem item : basePKs.keySet()) {
        	lruBasePKs.put(item, timestamp);
        }

        Iterator<BasedataItem> it = cacheBasePKs.keySet().iterator();
        while (it.hasNext()){
        	Long itemTimestamp = lruBasePKs.get(it.next());
        	if(itemTimestamp == null || timestamp - itemTimestamp > ENTITY_CACHE_TIME_OUT){
        		it.remove();
        	}
        }
        }

        Iterator<Map.Entry<BasedataItem, Object> > itPK = basePKs.entrySet().iterator();
        while(itPK.hasNext()){
            Entry<BasedataItem, Object> item= itPK.next();
            // Pairs with a null key or value are skipped, since ConcurrentHashMap rejects them.
            if (item.getKey()!=null && item.getValue()!=null) {
                cacheBasePKs.put(item.getKey(), item.getValue());
            }
        }
    }
    
    protected static Map<String, Map<Object, DynamicObject>> getBaseOBJs(String entityNumber) {
    	Map<Object, Object> entityCache = getEntityCache(entityNumber);
        Map<String, Map<Object, DynamicObject>> cacheBaseObjs = (Map<String, Map<Object, DynamicObject>>)entityCache.get(TYPE_BASE_OBJ);
        if (cacheBaseObjs == null) {
        	return null;
        }
        
        // Copies both levels, so callers get their own map for each basedata type.
        Map<String, Map<Object, DynamicObject>> baseObjs = new HashMap<String, Map<Object, DynamicObject>>(16);
        for (Entry<String, Map<Object, DynamicObject>> bdType : cacheBaseObjs.entrySet()) {
        	baseObjs.put(bdType.getKey(), new HashMap<Object, DynamicObject>(bdType.getValue()));
        }
        return baseObjs;
    }

    protected static void putBaseOBJs(String entityNumber, Map<String, Map<Object, DynamicObject> > baseObjs) {
        Map<Object, Object> entityCache = getEntityCache(entityNumber);
        Map<String, Map<Object, DynamicObject> > cacheBaseObjs =
                (Map<String, Map<Object, DynamicObject>>) entityCache.get(TYPE_BASE_OBJ);
        Map<Object, Long> lruBaseObjs = 
                (Map<Object, Long>)entityCache.get(LRU_BASE_OBJ);
        
        if (cacheBaseObjs == null) {
            cacheBaseObjs = new ConcurrentHashMap<String, Map<Object, DynamicObject>>(baseObjs.size());
            entityCache.put(TYPE_BASE_OBJ, cacheBaseObjs);
        }
        if (lruBaseObjs == null) {
            // Same LRU scheme as for primary keys, but capped at 1000 entries and keyed by object
            // key alone across all basedata types.
            lruBaseObjs = new LinkedHashMap<Object, Long>(BASE_PKS_MAX_SIZE, 0.75F, true){
                private static final long serialVersionUID = 1L;
                protected boolean removeEldestEntry(Map.Entry<Object, Long> pEldest) {
                    return size() > BASE_OBJ_MAX_SIZE;
                  }
            };
            entityCache.put(LRU_BASE_OBJ, lruBaseObjs);
        }
        
        Iterator<Entry<String, Map<Object, DynamicObject> > > itTypes = baseObjs.entrySet().iterator();
        // handlebdType reads and writes the LRU map, so all types are handled under its lock.
        synchronized (lruBaseObjs) {
        while(itTypes.hasNext()){
            Entry<String, Map<Object, DynamicObject> > bdType= itTypes.next();
            handlebdType(cacheBaseObjs, lruBaseObjs, bdType);
        }
        }
    }

    /**
     * Handles one basedata type in four steps. It creates the type's cached map if absent and
     * stamps the incoming keys. It then removes that type's cached keys that were evicted or are
     * older than 30 minutes, and finally adds the incoming non-null entries.
     */
    private static void handlebdType(Map<String, Map<Object, DynamicObject> > cacheBaseObjs, Map<Object, Long> lruBaseObjs,
            Entry<String, Map<Object, DynamicObject> > bdType){
        Map<Object, DynamicObject> cacheBDType = cacheBaseObjs.get(bdType.getKey());
        if ( cacheBDType == null ) {
            cacheBDType = new ConcurrentHashMap<Object, DynamicObject>();
            cacheBaseObjs.put(bdType.getKey(), cacheBDType);
        }
        
        Long timestamp = System.currentTimeMillis();
        for (Object item : bdType.getValue().keySet()) {
            lruBaseObjs.put(item, timestamp);
        }
        
        Iterator<Object> it = cacheBDType.keySet().iterator();
        while (it.hasNext()){
            Long itemTimestamp = lruBaseObjs.get(it.next());
            if(itemTimestamp == null || timestamp - itemTimestamp > ENTITY_CACHE_TIME_OUT){
                it.remove();
            }
        }

        Iterator<Map.Entry<Object, DynamicObject>> itOBJ = bdType.getValue().entrySet().iterator();
        while(itOBJ.hasNext()){
        	Entry<Object, DynamicObject> item= itOBJ.next();
            if (item.getKey()!=null && item.getValue()!=null) {
                cacheBDType.put(item.getKey(), item.getValue());
            }
        }
    }
    
    /**
     * Strictly greater than, so an age of exactly the timeout still counts as fresh.
     */
    private static boolean isTimeOut(Date cacheTime, long timeout_MS) {
        Date now = new Date();
        long offset_MS = now.getTime() - cacheTime.getTime();
        if(offset_MS > timeout_MS) {
            return true;
        }
        return false;
    }

}
