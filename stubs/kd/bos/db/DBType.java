// Stand-in for the platform's kd.bos.db.DBType: the kinds of database; the stand-in's is PostgreSQL.
package kd.bos.db;

public enum DBType {
    PostgreSQL, MySQL, Oracle, MSSQL, DM, OceanBase_Oracle
}
