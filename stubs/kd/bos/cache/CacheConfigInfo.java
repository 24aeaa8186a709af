// Stand-in for the platform's kd.bos.cache.CacheConfigInfo: the settings of a local memory cache.
package kd.bos.cache;

public class CacheConfigInfo {

    private int timeout;
    private int maxItemSize;
    private int maxMemSize;

    /** Seconds an item lives. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
