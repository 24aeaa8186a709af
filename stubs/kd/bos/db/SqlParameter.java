// Stand-in for the platform's kd.bos.db.SqlParameter: one bound value of a SQL statement.
package kd.bos.db;

public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public SqlParameter(int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
