// Stand-in for the platform's kd.bos.cache.DistributeCacheHAPolicy: the high-availability policy of a distributed cache (unused in memory).
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean failover, boolean retry) {
    }
}
