/*
 * Builds cache keys by joining the segments with colons under the nocode prefix; for example,
 * getCacheKey("a", "b") gives "nocode:a:b".
 */
package kd.bos.nocode.cache;

/**
 * 无代码缓存键的拼装。
 */
public class NoCodeCacheHelper {

    private static final String PREFIX = "nocode";

    private NoCodeCacheHelper() {
    }

    /** 以冒号连接各段，前缀 nocode */
    public static String getCacheKey(String... parts) {
        return PREFIX + ":" + String.join(":", parts);
    }
}
