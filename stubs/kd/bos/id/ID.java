// Stand-in for the platform's kd.bos.id.ID: the id service (one database sequence).
package kd.bos.id;

import kd.bos.db.DB;

public class ID {

    private ID() {
    }

    public static long genLongId() {
        return DB.genLongId("");
    }

    /** A string id: the next long id in base 36, upper case. */
    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase();
    }
}
