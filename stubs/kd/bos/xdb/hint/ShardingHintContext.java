// Stand-in for the platform's kd.bos.xdb.hint.ShardingHintContext: sharding hints of a block (the stand-in does not shard).
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String tableName, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
