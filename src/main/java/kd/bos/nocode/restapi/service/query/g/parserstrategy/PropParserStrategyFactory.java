/*
 * Picks the strategy that turns a property's filter parameters into a query filter. The static
 * block registers one strategy for each of five property classes in STRATEGY_MAP and copies those
 * entries into STRATEGY_MAP_CACHE. getByProp first looks up the property's exact runtime class in
 * the cache. If that misses, it scans the registered classes for a supertype, caches the match
 * under the runtime class, and otherwise falls back to one shared default strategy. Both maps are
 * ConcurrentHashMaps, so concurrent lookups and cache writes go through the map's own thread-safe
 * operations.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;

import org.jetbrains.annotations.NotNull;

/**
 * @description 属性过滤参数解析器工厂
 */
public class PropParserStrategyFactory {
    /**
     * 默认属性过滤参数解析器
     */
    private static final PropParserStrategy DEFAULT_PARSER_STRATEGY = new DefaultPropParserStrategy();
    /**
     * 参数过滤参数解析器存储容器 key =property实现类 value=property解析策略实现类
     **/
    private static final Map<Class<? extends IDataEntityProperty>, PropParserStrategy> STRATEGY_MAP = new ConcurrentHashMap<>(16);
    /**
     * 参数过滤参数解析器缓存 key =property实现类 value=property解析策略实现类
     **/
    private static final Map<Class<? extends IDataEntityProperty>, PropParserStrategy> STRATEGY_MAP_CACHE = new ConcurrentHashMap<>(32);
    static {
        //文本
        STRATEGY_MAP.put(TextProp.class, new TextPropParserStrategy());
        //下拉
        STRATEGY_MAP.put(ComboProp.class, new ComboPropParserStrategy());
        //多引用基础资料
        STRATEGY_MAP.put(NoCodeMulRefBillProp.class, new MulRefBillPropParserStrategy());
        //日期
        STRATEGY_MAP.put(DateTimeProp.class, new DateTimePropParserStrategy());
        //图片
        STRATEGY_MAP.put(PictureProp.class, new PicturePropParserStrategy());

        // Seeding the cache lets a property whose class is exactly one of the five registered
        // classes return at the first lookup without any scan.
        STRATEGY_MAP_CACHE.putAll(STRATEGY_MAP);
    }

    @NotNull
    public static PropParserStrategy getByProp(IDataEntityProperty type) {
        // A null property throws NullPointerException here, because getClass is called on it.
        Class<? extends IDataEntityProperty> clazz = type.getClass();
        PropParserStrategy propParserStrategy = STRATEGY_MAP_CACHE.get(clazz);
        if (Objects.nonNull(propParserStrategy)) {
            return propParserStrategy;
        }
        // The keySet of a ConcurrentHashMap has no defined order, so a class that extends two
        // registered classes gets whichever match the scan finds first.
        for (Class<? extends IDataEntityProperty> keyClass : STRATEGY_MAP.keySet()) {
            if (keyClass.isAssignableFrom(clazz)) {
                propParserStrategy = STRATEGY_MAP.get(keyClass);
                // For example, a subclass of TextProp gets TextPropParserStrategy here, and later
                // calls for that subclass are answered by the cache lookup above.
                STRATEGY_MAP_CACHE.put(clazz, propParserStrategy);
                return propParserStrategy;
            }
        }
        // The default is not put in the cache, so each call for an unmatched class repeats the
        // scan.
        return DEFAULT_PARSER_STRATEGY;
    }
}
