// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: flat rows of selected fields through the ORM stand-in.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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

    /** The ids of the rows that pass the filters, in order; top -1 for all. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        query(entityName, "id", filters, orderBy, top).forEach(row -> ids.add(row.get("id")));
        return ids;
    }

    /** The rows of the selected fields that pass the filters, read one by one. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    /** The same, at most top rows (-1 for all). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        if (selectFields != null && selectFields.contains("(")) {
            // expressions: read the fields, then evaluate the select in memory
            return queryDataSet(algoKey, entityName, "", filters, orderBy, top).select(selectFields);
        }
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBy, top);
        List<String> columns = new ArrayList<>();
        rows.getDynamicObjectType().getProperties().forEach(p -> columns.add(p.getName()));
        List<java.util.Map<String, Object>> maps = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            columns.forEach(c -> map.put(c, row.get(c)));
            maps.add(map);
        }
        return new kd.bos.algo.ListDataSet(maps, columns);
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return queryOne(entityName, "id", filters) != null;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }
}
