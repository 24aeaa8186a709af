// Stand-in for the platform's kd.bos.org.utils.OrgViewUtils: one administrative view, the bos_adminorg parent tree.
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgViewUtils {

    private OrgViewUtils() {
    }

    /** The organisations under the given ones at any depth (and the given ones where includeSelf). */
    public static List<Long> getSubOrgIdIncludeGrand(String viewNumber, List<Long> orgIds, boolean includeSelf, QFilter filter) {
        Set<Long> found = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_adminorg", "id", new QFilter("parent", "in", level).toArray())) {
                if (found.add(org.getLong("id"))) {
                    next.add(org.getLong("id"));
                }
            }
            level = next;
        }
        if (includeSelf) {
            found.addAll(orgIds);
        }
        return new ArrayList<>(found);
    }
}
