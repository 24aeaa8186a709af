// Stand-in for the platform's kd.bos.dataentity.metadata.clr.DataEntityType: the entity type of a plain Java class; its table
// (DataEntityTypeAttribute) and columns (getters marked SimplePropertyAttribute) are created the first time it is asked for.
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class DataEntityType implements IDataEntityType, Cloneable {

    private final Class<?> javaType;
    private String alias;

    public DataEntityType(Class<?> javaType) {
        this.javaType = javaType;
        DataEntityTypeAttribute attr = javaType.getAnnotation(DataEntityTypeAttribute.class);
        this.alias = attr == null ? null : attr.tableName();
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public String getName() {
        return javaType.getSimpleName();
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** The stand-in does not track snapshots: a data entity saved again replaces its row by primary key. */
    public void setPkSnapshot(Object dataEntity, PkSnapshotSet snapshot) {
    }

    /** The marked getters: column alias, getter, whether it is the primary key. */
    public List<Object[]> getColumns() {
        List<Object[]> columns = new ArrayList<>();
        for (Method m : javaType.getMethods()) {
            SimplePropertyAttribute attr = m.getAnnotation(SimplePropertyAttribute.class);
            if (attr != null && !attr.alias().isEmpty()) {
                columns.add(new Object[]{attr.alias(), m, attr.isPrimaryKey()});
            }
        }
        return columns;
    }

    /** Creates the table and its columns where missing. */
    public void createTable() {
        List<Object[]> columns = getColumns();
        if (alias == null || columns.isEmpty()) {
            return;
        }
        try (TXHandle ignore = TX.notSupported()) {
            DB.execute(DBRoute.meta, "create table if not exists " + alias + " ()");
            java.util.Set<String> present = new java.util.HashSet<>();
            DB.getFieldInfo(DBRoute.meta, alias).forEach(f -> present.add(f.getFieldName().toLowerCase()));
            for (Object[] c : columns) {
                if (present.contains(((String) c[0]).toLowerCase())) {
                    continue;
                }
                DB.execute(DBRoute.meta, "alter table " + alias + " add column if not exists " + c[0] + " "
                        + dbType(((Method) c[1]).getReturnType()) + ((Boolean) c[2] ? " primary key" : ""));
            }
        }
    }

    private static String dbType(Class<?> type) {
        if (type == long.class || type == Long.class) {
            return "bigint";
        } else if (type == int.class || type == Integer.class) {
            return "integer";
        } else if (type == boolean.class || type == Boolean.class) {
            return "boolean";
        } else if (Date.class.isAssignableFrom(type)) {
            return "timestamp";
        }
        return "text";
    }
}
