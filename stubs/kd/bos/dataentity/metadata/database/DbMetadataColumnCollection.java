// Stand-in for the platform's kd.bos.dataentity.metadata.database.DbMetadataColumnCollection: columns by name, case ignored.
package kd.bos.dataentity.metadata.database;

import java.util.TreeMap;

import kd.bos.dataentity.RefObject;

public class DbMetadataColumnCollection {

    private final TreeMap<String, DbMetadataColumn> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DbMetadataColumnCollection(DbMetadataTable table) {
    }

    public void add(DbMetadataColumn column) {
        columns.put(column.getName(), column);
    }

    public DbMetadataColumn get(String name) {
        return name == null ? null : columns.get(name);
    }

    public boolean TryGetValue(String name, RefObject<DbMetadataColumn> column) {
        column.argvalue = get(name);
        return column.argvalue != null;
    }
}
