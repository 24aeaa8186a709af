/*
 * Implements IAlterTableUtilDB by passing each call straight to a static helper. The table schema
 * comes from NoCodeAlterTableUtil, and SQL execution, queries and batch execution go through the
 * platform DB class on the given route. It adds no checks, transactions or state of its own.
 */
package kd.bos.nocode.metadata.dao;

import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.metadata.dao.IAlterTableUtilDB;

/**
 * 建表改表的数据库操作
 */
public class NoCodeAlterTableUtilDB implements IAlterTableUtilDB {

    @Override
    public DbMetadataTable getTableSchema(String dbRouteKey, String tableName, boolean withPkInfo) {
        return NoCodeAlterTableUtil.getTableSchema(dbRouteKey, tableName, withPkInfo);
    }

    @Override
    public void execute(DBRoute route, String sql, Object[] params) {
        DB.execute(route, sql, params);
    }

    @Override
    public <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return DB.query(route, sql, handler);
    }

    @Override
    public void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        DB.executeBatch(route, sql, params);
    }
}
