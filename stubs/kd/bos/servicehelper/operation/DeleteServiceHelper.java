// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes rows through the ORM stand-in.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return ORM.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        ORM.delete((MainEntityType) type, Arrays.asList(pks));
    }
}
