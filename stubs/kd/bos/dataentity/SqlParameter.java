// Stand-in for the platform's kd.bos.dataentity.SqlParameter: a named, typed SQL parameter (the value is what DB binds).
package kd.bos.dataentity;

public class SqlParameter extends kd.bos.db.SqlParameter {

    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
