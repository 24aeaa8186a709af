// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: flat rows of selected fields through the ORM stand-in.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return ORM.query(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows of the selected fields as a DataSet (read at once). */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<java.util.Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : query(entityName, selectFields, filters, orderBy, -1)) {
            java.util.Map<String, Object> map = new java.util.HashMap<>();
            row.getDataEntityType().getProperties().forEach(p -> map.put(p.getName(), row.get(p.getName())));
            rows.add(map);
        }
        return new kd.bos.algo.ListDataSet(rows);
    }

    /** The ids of the rows that pass the filters, in order; top -1 for all. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        query(entityName, "id", filters, orderBy, top).forEach(row -> ids.add(row.get("id")));
        return ids;
    }
}
