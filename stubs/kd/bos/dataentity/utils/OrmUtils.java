// Stand-in for the platform's kd.bos.dataentity.utils.OrmUtils.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {

    private OrmUtils() {
    }

    public static DataEntityType getDataEntityType(Class<?> type) {
        return new DataEntityType(type);
    }
}
