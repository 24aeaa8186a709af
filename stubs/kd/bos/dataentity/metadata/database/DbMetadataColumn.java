// Stand-in for the platform's kd.bos.dataentity.metadata.database.DbMetadataColumn: a column of a table as the database has it.
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {

    private final String name;
    private int dbType;
    private int size;
    private byte scale;

    public DbMetadataColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public byte getScale() {
        return scale;
    }

    public void setScale(byte scale) {
        this.scale = scale;
    }
}
