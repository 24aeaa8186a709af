// Stand-in for the platform's kd.bos.xdb.sharding.sql.FilterType.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, in, in_range
}
