// Stand-in for the platform's kd.bos.servicehelper.DBServiceHelper: new ids from the database's id sequence.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DB.genLongId("global");
    }

    public static String genStringId() {
        return Long.toString(DB.genLongId("global"), 36).toUpperCase();
    }
}
