// Stand-in for the platform's kd.bos.dataentity.metadata.database.DbMetadataTable: a table as the database has it.
package kd.bos.dataentity.metadata.database;

public class DbMetadataTable {

    private DbMetadataColumnCollection columns = new DbMetadataColumnCollection(this);
    private DbMetadataColumn primaryKey;

    public DbMetadataColumnCollection getColumns() {
        return columns;
    }

    public void setColumns(DbMetadataColumnCollection columns) {
        this.columns = columns;
    }

    public DbMetadataColumn getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DbMetadataColumn primaryKey) {
        this.primaryKey = primaryKey;
    }
}
