// Stand-in for the platform's kd.bos.metadata.dao.ShardingUtil: table sharding (the stand-in does not shard).
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;

public class ShardingUtil {

    private ShardingUtil() {
    }

    public static boolean isUseSharding(EntityMetadata entityMetadata) {
        return false;
    }

    public static void ensureAdd2CurrentRuntimeShardingConfig(EntityMetadata entityMetadata, Entity<?, ?> entity, String tableName,
            String trackParentTableName) {
    }
}
