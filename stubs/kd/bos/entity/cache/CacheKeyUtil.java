// Stand-in for the platform's kd.bos.entity.cache.CacheKeyUtil: the account part of cache keys (the stand-in serves one account).
package kd.bos.entity.cache;

public class CacheKeyUtil {

    private static final String ACCOUNT_ID = "nocode";

    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return ACCOUNT_ID;
    }
}
