// Stand-in for the platform's kd.bos.entity.plugin.support.util.CollectionUtils.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
