/*
 * Holds the record cap DEFAULT_MAX_COUNT that the queries in these handlers pass as their maximum
 * row count.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

public final class FieldStatConfig {
    // 默认最大数据量
    public static final int DEFAULT_MAX_COUNT = 100000;

    private FieldStatConfig() {}
}
