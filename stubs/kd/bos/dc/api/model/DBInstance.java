// Stand-in for the platform's kd.bos.dc.api.model.DBInstance: a database instance of an account (its route, type and name).
package kd.bos.dc.api.model;

public class DBInstance {

    private String routeKey;
    /** 0 Oracle, 1 PostgreSQL, 2 MySQL, 6 SQL Server */
    private String dbtype;
    private String dbInstance;
    private String readOnly;

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getDbtype() {
        return dbtype;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    /** The database (schema) name. */
    public String getDBInsatnce() {
        return dbInstance;
    }

    public void setDBInsatnce(String dbInstance) {
        this.dbInstance = dbInstance;
    }

    public String getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }
}
