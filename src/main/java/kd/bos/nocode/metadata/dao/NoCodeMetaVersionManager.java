/*
 * Hands out an increasing runtime version for each form id, kept in one table per application
 * group. Each call makes sure the table exists, then creates or increments the row in a single
 * statement and returns the new number zero-padded to ten digits.
 */
package kd.bos.nocode.metadata.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 运行时元数据的版本号：每个表单一个递增的版本（版本管理表 t_nocode_metaversion）
 */
public class NoCodeMetaVersionManager {

    private static final String TABLE = "t_nocode_metaversion";

    private String appGroup;

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    private String table() {
        // A null, empty or defaultGroup group uses the base table, and group g1 uses
        // t_nocode_metaversion_g1.
        return appGroup == null || appGroup.isEmpty() || "defaultGroup".equals(appGroup) ? TABLE : TABLE + "_" + appGroup;
    }

    /** 表单的下一个运行时版本号 */
    public String buildRuntimeVersion(String formId) {
        DB.execute(DBRoute.meta, "create table if not exists " + table() + " (fformid varchar(100) primary key, fversion bigint not null)");
        // The first call for a form inserts 1, and later calls add 1 in the same statement and
        // return the new value.
        long version = DB.query(DBRoute.meta, "insert into " + table() + " (fformid, fversion) values (?, 1) on conflict (fformid)"
                + " do update set fversion = " + table() + ".fversion + 1 returning fversion", new Object[]{formId}, rs -> rs.next() ? rs.getLong(1) : 1L);
        // For example, version 42 becomes 0000000042.
        return String.format("%010d", version);
    }
}
