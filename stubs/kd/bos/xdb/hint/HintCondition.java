// Stand-in for the platform's kd.bos.xdb.hint.HintCondition: a sharding hint (the stand-in does not shard).
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String field, FilterType type, Object value) {
    }
}
