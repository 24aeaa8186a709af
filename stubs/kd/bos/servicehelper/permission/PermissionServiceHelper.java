// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: a user is an administrator when
// their bos_user row says so (isadmin).
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "isadmin", new QFilter("id", "=", userId).toArray());
        return user != null && Boolean.TRUE.equals(user.get("isadmin"));
    }
}
