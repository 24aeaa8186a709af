// Stand-in for the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: organisations' properties from bos_org.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The root organisation: the one without a parent. */
    public static long getRootOrgId() {
        DynamicObject root = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_adminorg", "id", new kd.bos.orm.query.QFilter("parent", "=", 0L).toArray());
        return root == null ? 0L : root.getLong("id");
    }

    /** The named properties of an organisation (empty where it is missing). */
    public static Map<String, Object> getOrgProperty(long orgId, List<String> properties) {
        Map<String, Object> ret = new HashMap<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org != null) {
            properties.stream().filter(org::containsProperty).forEach(p -> ret.put(p, org.get(p)));
        }
        return ret;
    }

    /** The direct superior of each organisation in the view (the stand-in has one view: the organisation tree). */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> ret = new HashMap<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "parent", new kd.bos.orm.query.QFilter("id", "in", orgIds).toArray())) {
            Object parent = org.get("parent");
            ret.put(org.getLong("id"), parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id") : parent == null ? 0L : ((Number) parent).longValue());
        }
        return ret;
    }
}
