// Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: new and loaded data entities through the ORM stand-in.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The entities that pass the filters; every field is read, whatever selectProperties names. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters, null, -1);
    }

    /** The same, in the given order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, -1);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, null, new QFilter("id", "=", pk).toArray());
    }

    /** Reads the database each time: the stand-in keeps no entity cache. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(entityName, selectProperties, new QFilter("id", "=", pk).toArray());
    }
}
