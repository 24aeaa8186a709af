// Stand-in for the platform's kd.bos.servicehelper.user.UserServiceHelper: users' avatars (bos_user.avatar) and info.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** A user's id, number and name (empty where the user is missing). */
    public static Map<String, Object> getUserInfoByID(Long userId) {
        Map<String, Object> ret = new HashMap<>();
        for (DynamicObject u : QueryServiceHelper.query("bos_user", "id,number,name", new QFilter("id", "=", userId).toArray())) {
            ret.put("id", u.getLong("id"));
            ret.put("number", u.getString("number"));
            ret.put("name", u.getString("name"));
        }
        return ret;
    }

    /** By user id: the path of the user's avatar (absent where the user has none). */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> ret = new HashMap<>();
        for (DynamicObject u : QueryServiceHelper.query("bos_user", "id,avatar", new QFilter("id", "in", userIds).toArray())) {
            String avatar = u.getString("avatar");
            if (avatar != null && !avatar.isEmpty()) {
                ret.put(u.getLong("id"), avatar);
            }
        }
        return ret;
    }

    /** The users in charge of an organisation (bos_user.entryentity.isincharge). */
    public static List<Long> getManagersOfOrg(long orgId) {
        List<Long> ids = new java.util.ArrayList<>();
        QFilter filter = new QFilter("entryentity.dpt", "=", orgId).and(new QFilter("entryentity.isincharge", "=", true));
        for (DynamicObject u : kd.bos.servicehelper.BusinessDataServiceHelper.load("bos_user", "id", filter.toArray())) {
            ids.add(u.getLong("id"));
        }
        return ids;
    }

    /** The named properties of the users (name as its multi-language text). */
    public static List<Map<String, Object>> get(List<Long> userIds, String[] properties, String orderBy) {
        List<Map<String, Object>> ret = new java.util.ArrayList<>();
        for (DynamicObject u : kd.bos.servicehelper.BusinessDataServiceHelper.load("bos_user", String.join(",", properties), new QFilter("id", "in", userIds).toArray(), orderBy)) {
            Map<String, Object> row = new HashMap<>();
            for (String p : properties) {
                row.put(p, u.get(p));
            }
            ret.add(row);
        }
        return ret;
    }

    /** A user's main organisation: users belong to the root organisation (the one without a parent). */
    public static long getUserMainOrgId(long userId) {
        // This stub ignores the user id and gives every user the root organisation (0 where there
        // is none), whereas the platform looks up that user's own main organisation.
        DynamicObject root = QueryServiceHelper.queryOne("bos_adminorg", "id", new QFilter("parent", "=", 0L).toArray());
        return root == null ? 0L : root.getLong("id");
    }
}
