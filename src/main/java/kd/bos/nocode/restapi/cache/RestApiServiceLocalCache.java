/*
 * Keeps API-call lookups in an in-memory cache per account, with one ConcurrentHashMap per entity
 * number reached through getEntityCache. All readers and writers of cached data go through
 * getEntityCache, which drops a whole entity map once its stamp is more than 30 minutes old.
 * Within that map, blank data entities are keyed by org and user, and the no-code cloud id and
 * object and the system app id sit under pseudo entity numbers. Base data primary keys and base
 * data objects are pruned against access-ordered LRU timestamp maps on every put. clear and
 * clearEntityCache discard state directly.
 */
package kd.bos.nocode.restapi.cache;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.core.util.LocalCacheUtil;
import kd.bos.nocode.restapi.service.save.service.upper.BlankDataEntityInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * API调用过程中的一些数据缓存
 */

public class RestApiServiceLocalCache {

    /**
     * Pseudo entity number, not a real entity, under which the cloud id and cloud object are
     * stored, so both expire with that map's 30-minute stamp.
     */
    private static final String NO_CODE_CLOUD_ID = "NO_CODE_CLOUD_ID";

    /**
     * Separate pseudo entity number for the system app id, so its "id" key cannot collide with the
     * cloud id's "id" key.
     */
    private static final String NO_CODE_SYS_APP_ID = "NO_CODE_SYS_APP_ID";

    private static final String TYPE_BASE_OBJ = "BASE_OBJ";
    private static final String LRU_BASE_OBJ = "LRU_BASE_OBJ";

    /**
     * Size cap of the LRU timestamp map in putBaseOBJs, shared by all base data types of one
     * entity; keys pushed out lose their timestamp and their objects are pruned on a later put.
     */
    private static final int BASE_OBJ_MAX_SIZE = 1000;

    /**
     * 存储本地缓存的ID，加上数字，加上版本号
     */
    private static final String LOCALCACHE_ID = "ApiServiceLocalCache20";
    /**
     * Key inside each entity map holding the Date the map was stamped; getEntityCache compares it
     * against ENTITY_CACHE_TIME_OUT.
     */
    private static final String TYPE_ENTITY_CACHE_TIME = "CACHE_TIME";
    private static final String TYPE_BLANK_DATAENTITY = "BLANK_DATA";
    private static final String TYPE_BASE_PKS = "BASE_PKS";
    private static final String LRU_BASE_PKS = "LRU_BASE_PKS";

    /**
     * 默认缓存6小时
     */
    private static final int CACHE_TIME_OUT = 21600;

    private static final int CACHE_MAX_ITEM_SIZE = 20;

    private static final int CACHE_MAX_MEM_SIZE = 300;

    // 30分钟
    private static final long ENTITY_CACHE_TIME_OUT = 30L * 60L * 1000L;

    // 30分钟
    private static final long BLANK_DATA_TIME_OUT = 30L * 60L * 1000L;

    // 最大数量
    private static final int BASE_PKS_MAX_SIZE = 10000;

    private RestApiServiceLocalCache() {
    }

    /**
     * Settings used when getLocalCache first creates the account-level cache; the static block
     * below fills them when the class is loaded, before any method can run.
     */
    private static final CacheConfigInfo info = new CacheConfigInfo();

    // 初始化缓存配置信息
    static {
        info.setTimeout(CACHE_TIME_OUT);
        info.setMaxItemSize(CACHE_MAX_ITEM_SIZE);
        info.setMaxMemSize(CACHE_MAX_MEM_SIZE);
    }

    /**
     * 获取本地缓存
     *
     * @return
     */
    private static LocalMemoryCache getLocalCache() {
        // Gets or creates one cache per current account id under LOCALCACHE_ID, so entity maps of
        // different accounts never mix.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(),
                LOCALCACHE_ID, info);
    }

    /**
     * 获取本地缓存
     *
     * @param entityNumber
     * @return
     */
    private static LocalMemoryCache getLocalCache(String entityNumber) {
        // A second, per-entity cache from LocalCacheUtil, separate from the account-level cache;
        // here it is only reached by clearEntityCache.
        return (LocalMemoryCache) LocalCacheUtil.getCacheByKey("ApiBlankDataEntity", entityNumber);
    }

    /**
     * 清除缓存
     */
    protected static void clear() {
        getLocalCache().clear();
    }

    /**
     * 清除缓存
     */
    protected static void clearEntityCache(String entityNumber) {
        // Both caches must be cleared: the per-entity one and the entity map held in the
        // account-level cache.
        getLocalCache(entityNumber).clear();
        getLocalCache().remove(entityNumber);
    }

    /**
     * 获取缓存信息，依据实体
     *
     * @param entityNumber
     * @return
     */
    @SuppressWarnings("unchecked")
    protected static Map<Object, Object> getEntityCache(String entityNumber) {
        LocalMemoryCache localMemoryCache = getLocalCache();
        Map<Object, Object> entityCache = (Map<Object, Object>) localMemoryCache.get(entityNumber);
        if (entityCache != null) {
            Date cacheTime = (Date) entityCache.get(TYPE_ENTITY_CACHE_TIME);
            // A map without a stamp gets one now, so its 30-minute age starts from this access.
            if (cacheTime == null) {
                entityCache.put(TYPE_ENTITY_CACHE_TIME, new Date());
            } else {
                // Expiry replaces the whole map, so blank entities, ids, primary keys and base
                // objects of this entity are all dropped together; a map stamped 31 minutes ago is
                // removed and a fresh empty one is built below.
                if (isTimeOut(cacheTime, ENTITY_CACHE_TIME_OUT)) {
                    localMemoryCache.remove(entityNumber);
                    entityCache = null;
                }
            }
        }
        // Reached on first access or after expiry; the new map is stamped and stored, so the
        // caller always gets a non-null map.
        if (entityCache == null) {
            entityCache = new ConcurrentHashMap<>(4);
            entityCache.put(TYPE_ENTITY_CACHE_TIME, new Date());
            localMemoryCache.put(entityNumber, entityCache);
        }
        return entityCache;
    }

    /**
     * 获取空数据实体缓存key
     */
    private static String makeBlankDataEntityCacheKey(String orgId, String userId) {
        // orgId "100" and userId "7" give "BLANK_DATA_100_7", so each org and user pair keeps its
        // own blank entity within the entity map.
        return String.format("%s_%s_%s", TYPE_BLANK_DATAENTITY, orgId, userId);
    }

    /**
     * 获取空实体
     *
     * @param entityNumber
     * @return
     */
    public static DynamicObject getBlankDataEntity(String entityNumber, String orgId, String userId) {

        DynamicObject dataEntity = null;

        Map<Object, Object> entityCache = getEntityCache(entityNumber);

        String cacheKey = makeBlankDataEntityCacheKey(orgId, userId);
        BlankDataEntityInfo blankDataEntityInfo = (BlankDataEntityInfo) entityCache.get(cacheKey);

        // Null means nothing was stored for this org and user, or the entity map was rebuilt after
        // expiry.
        if (blankDataEntityInfo == null) {
            return null;
        }

        // 检查超时
        if (isTimeOut(blankDataEntityInfo.getCacheTime(), BLANK_DATA_TIME_OUT)) {
            return null;
        }

        dataEntity = blankDataEntityInfo.getDataEntity();

        return dataEntity;
    }

    /**
     * 缓存空数据实体
     *
     * @param entityNumber
     * @param dataEntity
     */
    public static void putBlankDataEntity(String entityNumber, String orgId, String userId, DynamicObject dataEntity) {

        Map<Object, Object> entityCache = getEntityCache(entityNumber);

        String cacheKey = makeBlankDataEntityCacheKey(orgId, userId);
        // Wraps the entity in BlankDataEntityInfo, whose cache time getBlankDataEntity later
        // checks against BLANK_DATA_TIME_OUT.
        entityCache.put(cacheKey, new BlankDataEntityInfo(dataEntity));
    }

    /**
     * 获取无代码云ID
     *
     * @return
     */
    public static String getNoCodeCloudId() {

        Map<Object, Object> entityCache = getEntityCache(NO_CODE_CLOUD_ID);

        String cloudId = (String) entityCache.get("id");

        // A missing id triggers a database lookup; if no record is found nothing is cached, so
        // each later call queries again.
        if (StringUtil.isEmpty(cloudId)) {
            // 从数据库获取数据
            QFilter numberQ = new QFilter("number", "=", "nocode");
            DynamicObject noCodeCloud = BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud", "id",
                    new QFilter[] { numberQ });
            if (noCodeCloud != null) {
                cloudId = noCodeCloud.getString("id");
                entityCache.put("id", cloudId);
            }
        }

        return cloudId;
    }

    /**
     * 获取无代码云对象 bos_devportal_bizcloud 此对象伴随NO_CODE_CLOUD_ID使用
     */
    public static DynamicObject getNoCodeCloudObj() {
        Map<Object, Object> entityCache = getEntityCache(NO_CODE_CLOUD_ID);
        String noCodeCloudCacheKey = "noCodeCloud";
        DynamicObject noCodeCloud = (DynamicObject) entityCache.get(noCodeCloudCacheKey);
        if (Objects.nonNull(noCodeCloud)) {
            return noCodeCloud;
        }
        // Loads by the id from getNoCodeCloudId, then keeps the object under "noCodeCloud" in the
        // same map as the id, so both expire together.
        noCodeCloud = BusinessDataServiceHelper.loadSingleFromCache(getNoCodeCloudId(), "bos_devportal_bizcloud");
        entityCache.put(noCodeCloudCacheKey, noCodeCloud);
        return noCodeCloud;
    }

    /**
     * 获取无代码系统预置应用
     */
    public static String getNoCodeSysAppId() {

        Map<Object, Object> entityCache = getEntityCache(NO_CODE_SYS_APP_ID);

        String appId = (String) entityCache.get("id");

        if (StringUtil.isEmpty(appId)) {
            // 从数据库获取数据
            QFilter numberQ = new QFilter("number", "=", "nocode_sys");
            DynamicObject noCodeSysApp = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id",
                    new QFilter[] { numberQ });
            if (noCodeSysApp != null) {
                appId = noCodeSysApp.getString("id");
                entityCache.put("id", appId);
            }
        }

        return appId;
    }

    /**
     * 获取基础资料缓存值、只获取到主键的基础资料
     *
     * @param entityNumber
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Map<BasedataItem, Object> getBasePKs(String entityNumber) {

        Map<Object, Object> entityCache = getEntityCache(entityNumber);

        Map<BasedataItem, Object> cacheBasePKs = (Map<BasedataItem, Object>) entityCache.get(TYPE_BASE_PKS);
        if (cacheBasePKs == null) {
            return null;
        }

        // Returns a copy, so callers can change the map without touching the cached one.
        Map<BasedataItem, Object> map = new HashMap<>(cacheBasePKs);
        return map;
    }

    /**
     * 缓存基础主要项
     *
     * @param basePKs
     */
    @SuppressWarnings("unchecked")
    protected static void putBasePKs(String entityNumber, Map<BasedataItem, Object> basePKs) {

        Map<Object, Object> entityCache = getEntityCache(entityNumber);

        Map<BasedataItem, Object> cacheBasePKs = (Map<BasedataItem, Object>) entityCache.get(TYPE_BASE_PKS);
        Map<BasedataItem, Long> lruBasePKs = (Map<BasedataItem, Long>) entityCache.get(LRU_BASE_PKS);

        if (cacheBasePKs == null) {
            cacheBasePKs = new ConcurrentHashMap<>();
            entityCache.put(TYPE_BASE_PKS, cacheBasePKs);
        }

        if (lruBasePKs == null) {
            // Access-ordered LinkedHashMap: each put or get moves the key to the end, and once
            // size exceeds BASE_PKS_MAX_SIZE the least recently used key is dropped.
            lruBasePKs = Collections.synchronizedMap(new LinkedHashMap<BasedataItem, Long>(BASE_PKS_MAX_SIZE, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<BasedataItem, Long> pEldest) {
                    return size() > BASE_PKS_MAX_SIZE;
                }

            });
            entityCache.put(LRU_BASE_PKS, lruBasePKs);
        }

        Long timestamp = System.currentTimeMillis();
        // Incoming keys are stamped first, so the pruning below keeps keys that are being stored
        // again now.
        for (BasedataItem item : basePKs.keySet()) {
            lruBasePKs.put(item, timestamp);
        }

        // 删除超时的
        Iterator<BasedataItem> it = cacheBasePKs.keySet().iterator();
        // Removes cached keys whose timestamp the LRU map no longer holds or is older than 30
        // minutes; a key last stamped 31 minutes ago is dropped.
        while (it.hasNext()) {
            Long itemTimestamp = lruBasePKs.get(it.next());
            if (itemTimestamp == null || timestamp - itemTimestamp > BLANK_DATA_TIME_OUT) {
                it.remove();
            }
        }

        for (Map.Entry<BasedataItem, Object> entry : basePKs.entrySet()) {

            // Pairs with a null key or value are skipped; ConcurrentHashMap accepts neither.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }

            cacheBasePKs.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 根据单据类型来缓存基础资料数据 注意：如果同一单据单据体中同样的基础资料可能会有问题，因为单据体不同行资料不同
     * 此时若有问题请改为根据单据和行缓存
     *
     * @param entityNumber
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<Object, DynamicObject>> getBaseOBJs(String entityNumber) {

        Map<Object, Object> entityCache = getEntityCache(entityNumber);

        Map<String, Map<Object, DynamicObject>> cacheBaseObjs = (Map<String, Map<Object, DynamicObject>>) entityCache
            .get(TYPE_BASE_OBJ);
        if (cacheBaseObjs == null) {
            return null;
        }

        // Copies the outer map and each inner map, so callers can change them without affecting
        // the cache; the DynamicObject instances themselves are shared.
        Map<String, Map<Object, DynamicObject>> baseObjs = new HashMap<>(16);

        for (Map.Entry<String, Map<Object, DynamicObject>> bdType : cacheBaseObjs.entrySet()) {

            baseObjs.put(bdType.getKey(), new HashMap<Object, DynamicObject>(bdType.getValue()));
        }

        return baseObjs;
    }

    /**
     * 根据单据类型来缓存基础资料数据
     *
     * @param entityNumber
     */
    @SuppressWarnings("unchecked")
    public static void putBaseOBJs(String entityNumber, Map<String, Map<Object, DynamicObject>> baseObjs) {

        Map<Object, Object> entityCache = getEntityCache(entityNumber);

        Map<String, Map<Object, DynamicObject>> cacheBaseObjs = (Map<String, Map<Object, DynamicObject>>) entityCache
            .get(TYPE_BASE_OBJ);

        // One LRU timestamp map for all base data types, keyed by the inner key alone, so equal
        // keys under two types share one timestamp.
        Map<Object, Long> lruBaseObjs = (Map<Object, Long>) entityCache.get(LRU_BASE_OBJ);

        if (cacheBaseObjs == null) {
            cacheBaseObjs = new ConcurrentHashMap<String, Map<Object, DynamicObject>>(baseObjs.size());
            entityCache.put(TYPE_BASE_OBJ, cacheBaseObjs);
        }

        if (lruBaseObjs == null) {
            // Initial capacity reuses BASE_PKS_MAX_SIZE, but eviction below caps the size at
            // BASE_OBJ_MAX_SIZE.
            lruBaseObjs = Collections.synchronizedMap(new LinkedHashMap<Object, Long>(BASE_PKS_MAX_SIZE, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<Object, Long> pEldest) {
                    return size() > BASE_OBJ_MAX_SIZE;
                }

            });
            entityCache.put(LRU_BASE_OBJ, lruBaseObjs);
        }

        for (Map.Entry<String, Map<Object, DynamicObject>> bdType : baseObjs.entrySet()) {

            // Each base data type gets its own inner map on first use; types absent from baseObjs
            // are neither refreshed nor pruned in this call.
            Map<Object, DynamicObject> cacheBDType = (Map<Object, DynamicObject>) cacheBaseObjs.get(bdType.getKey());
            if (cacheBDType == null) {
                cacheBDType = new ConcurrentHashMap<Object, DynamicObject>();
                cacheBaseObjs.put(bdType.getKey(), cacheBDType);
            }

            // Taken once per type; every key of this type gets this timestamp before the type's
            // inner map is pruned.
            Long timestamp = System.currentTimeMillis();
            for (Object item : bdType.getValue().keySet()) {
                lruBaseObjs.put(item, timestamp);
            }

            // 删除超时的
            Iterator<Object> it = cacheBDType.keySet().iterator();
            while (it.hasNext()) {
                // Same pruning as in putBasePKs: keys evicted from the LRU map or last stamped
                // over 30 minutes ago are removed from this type's map.
                Long itemTimestamp = lruBaseObjs.get(it.next());
                if (itemTimestamp == null || timestamp - itemTimestamp > BLANK_DATA_TIME_OUT) {
                    it.remove();
                }
            }

            for (Map.Entry<Object, DynamicObject> entry : bdType.getValue().entrySet()) {

                // Null keys or values are skipped because the inner map is a ConcurrentHashMap.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }

                cacheBDType.put(entry.getKey(), entry.getValue());
            }
        }

    }

    /**
     * 判断是否超时
     *
     * @param cacheTime 缓存时间
     * @param timeoutMS 超时毫秒数
     * @return 是否超时
     */
    private static boolean isTimeOut(Date cacheTime, long timeoutMS) {
        Date now = new Date();
        // Strictly greater: with a timeout of 1800000 ms, an age of exactly 1800000 ms is not yet
        // expired.
        long offsetMS = now.getTime() - cacheTime.getTime();
        return offsetMS > timeoutMS;
    }
}
