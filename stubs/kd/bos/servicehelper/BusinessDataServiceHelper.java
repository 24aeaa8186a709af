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

    /** The first top entities that pass the filters, in the given order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, top);
    }

    /** One page (pageIndex from 0) of the entities that pass the filters. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        DynamicObject[] all = load(entityName, selectProperties, filters, orderBy);
        int from = Math.min(all.length, pageIndex * pageSize);
        return java.util.Arrays.copyOfRange(all, from, Math.min(all.length, from + pageSize));
    }

    /** By id: the entities that pass the filters (read from the database: the stand-in keeps no entity cache). */
    public static java.util.Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> ret = new java.util.LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters)) {
            ret.put(obj.getPkValue(), obj);
        }
        return ret;
    }

    /** By primary keys: entities of a main type with their entries, rows of another type (an entry) alone. */
    public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        if (type instanceof kd.bos.entity.MainEntityType) {
            return ORM.load((kd.bos.entity.MainEntityType) type, new QFilter[]{new QFilter("id", "in", java.util.Arrays.asList(pks))}, null, -1);
        }
        return ORM.loadRows(type, pks);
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

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(entityName, selectProperties, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** Reads the database each time: the stand-in keeps no entity cache. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(entityName, selectProperties, new QFilter("id", "=", pk).toArray());
    }

    /** The entities of the type with these ids. */
    public static DynamicObject[] load(Object[] pks, kd.bos.entity.MainEntityType type) {
        return ORM.load(type, new QFilter[]{new QFilter("id", "in", pks)}, null, -1);
    }
}
