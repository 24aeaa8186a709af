// Stand-in for the platform's kd.bos.form.operate.CoreMutexHelper: whether intent locks are on (setting isOpenIntentLocks, default off).
package kd.bos.form.operate;

import kd.bos.db.DB;

public class CoreMutexHelper {

    private CoreMutexHelper() {
    }

    public static boolean isOpenIntentLocks() {
        return Boolean.parseBoolean(DB.setting("isOpenIntentLocks", "false"));
    }
}
