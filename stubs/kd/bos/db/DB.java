// Stand-in for the platform's kd.bos.db.DB: runs SQL on the one PostgreSQL database over JDBC.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class DB {

    private static final Queue<Connection> IDLE = new ConcurrentLinkedQueue<>();
    private static volatile boolean idSequence;

    private DB() {
    }

    /** A setting from the environment, or the same-named system property. */
    public static String setting(String name, String defaultValue) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static String url() {
        return "jdbc:postgresql://127.0.0.1:" + setting("NOCODE_DB_PORT", "55432") + "/" + setting("NOCODE_DB_NAME", "nocode");
    }

    /** A pooled connection in auto-commit mode; give it back with release. */
    public static Connection acquire() {
        Connection conn;
        try {
            while ((conn = IDLE.poll()) != null) {
                if (conn.isValid(2)) {
                    conn.setAutoCommit(true);
                    return conn;
                }
            }
            return DriverManager.getConnection(url(), "postgres", "");
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the database at " + url(), e);
        }
    }

    public static void release(Connection conn) {
        IDLE.offer(conn);
    }

    private interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    private static <T> T withConnection(String sql, Work<T> work) {
        Connection txConn = TX.current();
        Connection conn = txConn != null ? txConn : acquire();
        try {
            return work.run(conn);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        } finally {
            if (txConn == null) {
                release(conn);
            }
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Date || p instanceof Timestamp)) {
                p = new Timestamp(((java.util.Date) p).getTime());
            } else if (p instanceof Character) {
                p = p.toString();
            }
            ps.setObject(i + 1, p);
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(sql, conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return withConnection(sql, conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, KSql.toPostgres(sql), params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** The id service: a new id from one database sequence, unique across tables. */
    /** An id unique in the whole database. */
    public static long genGlobalLongId() {
        return genLongId("");
    }

    public static long genLongId(String tableName) {
        if (!idSequence) {
            try (TXHandle ignore = TX.notSupported()) {
                execute(DBRoute.meta, "create sequence if not exists t_nocode_idseq start with 1000000");
            }
            idSequence = true;
        }
        return query(DBRoute.meta, "select nextval('t_nocode_idseq')", rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        for (Object[] p : params) {
            update(route, sql, p);
        }
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(genLongId(tableName));
        }
        return ids;
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(tableName);
        }
        return ids;
    }

    /**
     * Every route reports PostgreSQL here, whatever its key; the platform reports the type of the
     * database behind the route.
     */
    public static DBType getDBType(DBRoute route) {
        return DBType.PostgreSQL;
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "select 1 from information_schema.tables where table_schema = current_schema() and table_name = ?",
                new Object[]{tableName.toLowerCase()}, ResultSet::next);
    }

    /** The table's columns; character columns report as NVARCHAR, text as NCLOB, timestamps as DATE (as the platform's KSQL types). */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String tableName) {
        return query(route, "select column_name, data_type, coalesce(character_maximum_length, numeric_precision, 0), coalesce(numeric_scale, 0)"
                + " from information_schema.columns where table_schema = current_schema() and table_name = ? order by ordinal_position",
                new Object[]{tableName.toLowerCase()}, rs -> {
                    List<FieldInfo> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new FieldInfo(rs.getString(1), jdbcType(rs.getString(2)), rs.getLong(3), rs.getInt(4)));
                    }
                    return list;
                });
    }

    private static int jdbcType(String pgType) {
        switch (pgType) {
            case "character varying": return Types.NVARCHAR;
            case "character": return Types.CHAR;
            case "text": return Types.NCLOB;
            case "bigint": return Types.BIGINT;
            case "integer": case "smallint": return Types.INTEGER;
            case "numeric": return Types.DECIMAL;
            case "boolean": return Types.BOOLEAN;
            case "bytea": return Types.BLOB;
            case "xml": return Types.SQLXML;
            default: return pgType.startsWith("timestamp") || "date".equals(pgType) ? Types.DATE : Types.OTHER;
        }
    }

    public static List<String> getPrimaryKeys(DBRoute route, String tableName) {
        return query(route, "select a.attname from pg_index i join pg_attribute a on a.attrelid = i.indrelid and a.attnum = any(i.indkey)"
                + " where i.indrelid = ?::regclass and i.indisprimary", new Object[]{tableName.toLowerCase()}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                });
    }

    /** A time limit for the thread's queries until closed (the stand-in sets none). */
    public static kd.bos.xdb.QueryTimeout timeout(int seconds) {
        return new kd.bos.xdb.QueryTimeout();
    }

    /** The thread's reads go to a read copy until closed (the stand-in has one database). */
    public static kd.bos.db.splittingread.ThreadReadWriteContext beginThreadRead(String name) {
        return new kd.bos.db.splittingread.ThreadReadWriteContext();
    }
}
