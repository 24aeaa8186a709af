// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes data entities through the ORM stand-in.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        ORM.save(dataEntities);
        return dataEntities;
    }

    /**
     * This stub ignores type; the platform saves the entities as that type.
     */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        return save(Arrays.stream(dataEntities).map(o -> (DynamicObject) o).toArray(DynamicObject[]::new));
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
