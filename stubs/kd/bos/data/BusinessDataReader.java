// Stand-in for the platform's kd.bos.data.BusinessDataReader: data entities of a type read by primary key.
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {

    private BusinessDataReader() {
    }

    public static DynamicObject[] load(Object[] pkValues, DynamicObjectType type, boolean loadReferenceData) {
        // This stub ignores loadReferenceData, which the platform's reader uses to choose whether
        // referenced data is loaded too.
        DynamicObject[] objs = ORM.load((MainEntityType) type, new QFilter[]{new QFilter("id", "in", Arrays.asList(pkValues))}, null, 0);
        for (DynamicObject obj : objs) {
            obj.getDataEntityState().setFromDatabase(true);
        }
        return objs;
    }
}
