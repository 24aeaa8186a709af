// Stand-in for the platform's kd.bos.metadata.dao.CacheType: names of metadata cache entries.
package kd.bos.metadata.dao;

public class CacheType {

    private CacheType() {
    }

    public static String getCacheVersionKey(String number) {
        return number + "_cacheversion";
    }
}
