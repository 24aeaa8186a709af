// Stand-in for the platform's kd.bos.data.PkSnapshotFactory: the primary-key snapshot of a data entity (its key value).
package kd.bos.data;

import java.lang.reflect.Method;

import kd.bos.dataentity.metadata.clr.DataEntityType;

public class PkSnapshotFactory {

    private PkSnapshotFactory() {
    }

    public static Object createDataEntitiesSnapshot(DataEntityType type, Object dataEntity) {
        for (Object[] c : type.getColumns()) {
            if ((Boolean) c[2]) {
                try {
                    return ((Method) c[1]).invoke(dataEntity);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
