/*
 * Picks the filter-row converter for a field and compare type. A static table holds dedicated
 * converters for ENUM_EQ and DATE_NOT_BETWEEN, and any other compare type gets a new
 * CommonConverter. Selection happens only when CompareTypeMapper gives a non-empty key for the
 * pair.
 */
package kd.bos.nocode.restapi.filter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.constant.CompareTypeMapper;
import kd.bos.nocode.restapi.filter.impl.CommonConverter;
import kd.bos.nocode.restapi.filter.impl.DateNotBetweenConverter;
import kd.bos.nocode.restapi.filter.impl.EnumEqConverter;

public class SimpleFilterRowConverterManager {

    private SimpleFilterRowConverterManager() {

    }

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<CompareTypeEnum, SimpleFilterRowConverter> MAPPER = new HashMap<>();

    static {
        MAPPER.put(CompareTypeEnum.ENUM_EQ, new EnumEqConverter());
        MAPPER.put(CompareTypeEnum.DATE_NOT_BETWEEN, new DateNotBetweenConverter());
    }

    public static Optional<SimpleFilterRowConverter> getConverter(IDataEntityProperty fieldProp, CompareTypeEnum compareTypeEnum) {
        String mapperKey = CompareTypeMapper.getMapperKey(fieldProp, compareTypeEnum);
        // The key only gates selection; the table lookup below uses the compare type, not this
        // key.
        if (StringUtils.isEmpty(mapperKey)) {
            return Optional.empty();
        }
        // getOrDefault never yields null here, so the Optional is always present; for example
        // DATE_NOT_BETWEEN returns the shared DateNotBetweenConverter, and a CommonConverter is
        // still built on each call.
        return Optional.ofNullable(MAPPER.getOrDefault(compareTypeEnum, new CommonConverter()));
    }

}
