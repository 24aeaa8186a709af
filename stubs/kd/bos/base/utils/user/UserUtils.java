// Stand-in for the platform's kd.bos.base.utils.user.UserUtils: user types (bos_usertype) and filters by them.
package kd.bos.base.utils.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserUtils {

    private UserUtils() {
    }

    /** Ids of the user types of a category (1 staff, 2 external). */
    public static List<Long> getUserTypeByCategory(String category) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject t : QueryServiceHelper.query("bos_usertype", "id", new QFilter("category", "=", category).toArray())) {
            ids.add(t.getLong("id"));
        }
        return ids;
    }

    /** Users of any of the types: bos_user.usertype holds the user's type ids as ",id1,id2,". */
    public static QFilter getUserTypesLikeFilter(List<Long> userTypeIds) {
        QFilter filter = new QFilter("id", "=", -1L);
        for (Long id : userTypeIds) {
            filter = filter.or(QFilter.like("usertype", "%," + id + ",%"));
        }
        return filter;
    }
}
