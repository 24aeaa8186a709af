/*
 * Reports whether a value counts as empty: null, an empty Collection or Map, or a zero-length
 * array is empty, and every other object is not, so an empty string passed as Object counts as
 * non-empty.
 */
package kd.bos.nocode.restapi.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 集合判空：支持 Collection、Map、数组，null 视为空，其它对象视为非空。
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Array.getLength works through reflection, so primitive arrays such as int[] are handled
        // as well as object arrays.
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
