// Stand-in for the platform's kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper: the apps a form's
// permission items are applied to (t_perm_nocodeformapp); a form that does not exist is an error.
package kd.bos.servicehelper.permission.nocode;

import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.permission.nocode.model.PermResult;

public class NoCodePermissionServiceHelper {

    private NoCodePermissionServiceHelper() {
    }

    private static void table() {
        DB.execute(DBRoute.meta, "create table if not exists t_perm_nocodeformapp (fformid varchar(100), fappid varchar(100))");
    }

    public static PermResult applyPerm(Map<String, Set<String>> formApps) {
        return change(formApps, true);
    }

    public static PermResult deleteAppliedPerm(Map<String, Set<String>> formApps) {
        return change(formApps, false);
    }

    private static PermResult change(Map<String, Set<String>> formApps, boolean apply) {
        table();
        PermResult result = new PermResult();
        formApps.forEach((formId, appIds) -> {
            if (MetadataDao.getNumberById(formId) == null) {
                result.getErrors().add("表单不存在: " + formId);
                return;
            }
            for (String appId : appIds) {
                DB.execute(DBRoute.meta, "delete from t_perm_nocodeformapp where fformid = ? and fappid = ?", new Object[]{formId, appId});
                if (apply) {
                    DB.execute(DBRoute.meta, "insert into t_perm_nocodeformapp (fformid, fappid) values (?, ?)", new Object[]{formId, appId});
                }
            }
        });
        return result;
    }
}
