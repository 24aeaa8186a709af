// Stand-in for the platform's kd.bos.db.SqlBuilder: a statement built from pieces, with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** sql + " in (?, ?, ...)" with the values as parameters */
    public SqlBuilder appendIn(String sqlPart, Object[] values) {
        sql.append(sqlPart).append(" in (").append(String.join(", ", Collections.nCopies(Math.max(values.length, 1), "?"))).append(")");
        if (values.length == 0) {
            params.add(null);
        }
        Collections.addAll(params, values);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
