// Stand-in for the platform's kd.bos.metadata.dao.IAlterTableUtilDB: the database work of building an entity's tables.
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public interface IAlterTableUtilDB {

    /** The table's columns, or null where it does not exist. */
    DbMetadataTable getTableSchema(String dbRouteKey, String tableName, boolean withPkInfo);

    void execute(DBRoute route, String sql, Object[] params);

    <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler);

    void executeBatch(DBRoute route, String sql, List<Object[]> params);
}
