// Stand-in for the platform's kd.bos.dataentity.utils.ArrayUtils: hands on to commons-lang3.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static <T> T[] add(T[] array, T element) {
        return org.apache.commons.lang3.ArrayUtils.add(array, element);
    }

    @SafeVarargs
    public static <T> T[] addAll(T[] array1, T... array2) {
        return org.apache.commons.lang3.ArrayUtils.addAll(array1, array2);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
