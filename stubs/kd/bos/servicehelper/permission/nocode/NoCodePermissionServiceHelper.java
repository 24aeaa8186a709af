// Stand-in for the platform's kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper: the no-code permission
// service. Roles, their members and their permission items by entity are kept in the database (entity perm_nocode_role,
// stubs/kd/bos/entity/entities.json); every answer is read from there. The apps a form's permission items are applied to are
// kept in t_perm_nocodeformapp; a form that does not exist is an error.
package kd.bos.servicehelper.permission.nocode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.DataRule;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.permission.nocode.model.RoleTypeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class NoCodePermissionServiceHelper {

    private static final String ROLE = "perm_nocode_role";
    /** The platform's own app: its roles are the administrators of the no-code platform. */
    private static final String PLATFORM_APP = "2HGKTA7HH43C";
    private static final String USER = "user";
    private static final String ORG = "org";

    private NoCodePermissionServiceHelper() {
    }

    public static RolePerm getRolePerm(String id) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, ROLE);
        return row == null ? null : toRole(row);
    }

    public static Role getRole(String id) {
        return getRolePerm(id);
    }

    /** The roles of an app (a list the caller may sort). */
    public static List<Role> getRoleByAppId(String appId) {
        return load(new QFilter("appid", "=", appId)).stream().map(r -> (Role) r).collect(Collectors.toList());
    }

    /** Saves a role: a new one gets its id; a nameless one or one without an app is refused (see getErrors). */
    public static void saveRolePerm(RolePerm role) {
        role.getErrors().clear();
        if (role.getName() == null || role.getName().trim().isEmpty()) {
            role.getErrors().add("角色名称不能为空");
        }
        if (role.getAppId() == null || role.getAppId().isEmpty()) {
            role.getErrors().add("应用不能为空");
        }
        if (!role.getErrors().isEmpty()) {
            return;
        }
        DynamicObject row = role.getId() == null ? null : BusinessDataServiceHelper.loadSingle(role.getId(), ROLE);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ROLE);
        }
        row.set("appid", role.getAppId());
        row.set("name", role.getName());
        row.set("description", role.getDescription());
        row.set("sortcode", role.getSortCode());
        row.set("roletype", role.getRoleType().name());
        row.set("appmanagetype", role.getAppManageType().name());
        row.set("appusetype", role.getAppUseType().name());
        DynamicObjectCollection members = row.getDynamicObjectCollection("members");
        members.clear();
        role.getAssignUserIds().forEach(id -> addMember(members, USER, id));
        role.getAssignOrgIds().forEach(id -> addMember(members, ORG, id));
        DynamicObjectCollection perms = row.getDynamicObjectCollection("perms");
        perms.clear();
        for (EntityPerm perm : role.getEntityNumberPermMap().values()) {
            DynamicObject p = perms.addNew();
            p.set("entitynumber", perm.getEntityNumber());
            p.set("permitems", String.join(",", perm.getPermItemMap().keySet()));
            Map<String, Set<String>> noPerm = new HashMap<>();
            perm.getPermItemMap().forEach((item, permItem) -> noPerm.put(item, permItem.getNoPermProperties()));
            p.set("nopermfields", JSON.toJSONString(noPerm));
            p.set("ruletype", perm.getDataRule().getType().name());
            p.set("rule", perm.getDataRule().getNoCodeRule());
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        role.setId(row.getString("id"));
    }

    private static void addMember(DynamicObjectCollection members, String type, long id) {
        DynamicObject m = members.addNew();
        m.set("membertype", type);
        m.set("memberid", id);
    }

    /** A copy of a role under a new name, at the end of its app's roles. */
    public static RolePerm copyRolePerm(String id, String name) {
        RolePerm old = getRolePerm(id);
        RolePerm copy = new RolePerm();
        if (old == null) {
            copy.getErrors().add("角色不存在：" + id);
            return copy;
        }
        copy.setAppId(old.getAppId());
        copy.setName(name);
        copy.setDescription(old.getDescription());
        copy.setSortCode(getRoleByAppId(old.getAppId()).stream().mapToInt(Role::getSortCode).max().orElse(0) + 1);
        copy.setRoleType(old.getRoleType());
        copy.setAppManageType(old.getAppManageType());
        copy.setAppUseType(old.getAppUseType());
        copy.setEntityNumberPermMap(old.getEntityNumberPermMap());
        saveRolePerm(copy);
        return copy;
    }

    /** Gives the roles sort codes 1, 2, … in the order given; returns an error message, empty when done. */
    public static String updateRoleSort(List<String> ids) {
        List<DynamicObject> rows = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ids.get(i), ROLE);
            if (row == null) {
                return "角色不存在：" + ids.get(i);
            }
            row.set("sortcode", i + 1);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return "";
    }

    public static void deleteRole(RolePerm role) {
        role.getErrors().clear();
        if (DeleteServiceHelper.delete(ROLE, new QFilter("id", "=", role.getId()).toArray()) == 0) {
            role.getErrors().add("角色不存在：" + role.getId());
        }
    }

    /** The roles a user is a member of (directly). */
    public static List<RolePerm> getUserRoles(long userId) {
        return load(null).stream().filter(r -> r.getAssignUserIds().contains(userId)).collect(Collectors.toList());
    }

    /** The apps a user manages: all apps for an administrator of the platform, else those of their managing roles. */
    public static Set<String> getManageAppIds(long userId) {
        List<RolePerm> roles = getUserRoles(userId);
        Set<String> appIds = new LinkedHashSet<>();
        boolean all = PermissionServiceHelper.isAdminUser(userId) || roles.stream()
                .anyMatch(r -> PLATFORM_APP.equals(r.getAppId()) && r.getAppManageType() == AppManageTypeEnum.ALL);
        if (all) {
            QueryServiceHelper.query("bos_devportal_bizapp", "id", null).forEach(a -> appIds.add(a.getString("id")));
            load(null).forEach(r -> appIds.add(r.getAppId()));
        } else {
            roles.stream().filter(r -> r.getAppManageType() == AppManageTypeEnum.ALL).forEach(r -> appIds.add(r.getAppId()));
        }
        appIds.remove(PLATFORM_APP);
        return appIds;
    }

    /**
     * By app the user may use: the forms on which their roles grant any of the permission items, with those items;
     * an app they manage maps to an empty map (all its forms).
     */
    public static Map<String, Map<String, Set<String>>> getAuthorizedAppEntityNumbers(long userId, List<String> permItemIds) {
        Map<String, Map<String, Set<String>>> ret = new HashMap<>();
        Set<String> managed = getManageAppIds(userId);
        managed.forEach(appId -> ret.put(appId, new HashMap<>()));
        for (RolePerm role : getUserRoles(userId)) {
            if (managed.contains(role.getAppId())) {
                continue;
            }
            Map<String, Set<String>> forms = ret.computeIfAbsent(role.getAppId(), k -> new HashMap<>());
            role.getEntityNumberPermMap().forEach((formId, perm) -> perm.getPermItemMap().keySet().stream()
                    .filter(permItemIds::contains)
                    .forEach(item -> forms.computeIfAbsent(formId, k -> new LinkedHashSet<>()).add(item)));
        }
        return ret;
    }

    /** The apps a user may use: those they manage and those of the roles they are a member of. */
    public static Set<String> getUsableAppIds(long userId) {
        Set<String> appIds = getManageAppIds(userId);
        getUserRoles(userId).forEach(r -> appIds.add(r.getAppId()));
        appIds.remove(PLATFORM_APP);
        return appIds;
    }

    /** By app: the forms of other apps applied to it (applyPerm). */
    public static Map<String, Set<String>> getAppliedAppPerm(List<String> appIds) {
        createFormAppTable();
        Map<String, Set<String>> ret = new HashMap<>();
        for (String appId : appIds) {
            DB.query(DBRoute.meta, "select fformid from t_perm_nocodeformapp where fappid = ? order by fformid", new Object[]{appId}, rs -> {
                while (rs.next()) {
                    ret.computeIfAbsent(appId, k -> new LinkedHashSet<>()).add(rs.getString(1));
                }
                return null;
            });
        }
        return ret;
    }

    private static List<RolePerm> load(QFilter filter) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ROLE, null, filter == null ? null : filter.toArray());
        return Arrays.stream(rows).map(NoCodePermissionServiceHelper::toRole).collect(Collectors.toList());
    }

    private static RolePerm toRole(DynamicObject row) {
        RolePerm role = new RolePerm();
        role.setId(row.getString("id"));
        role.setAppId(row.getString("appid"));
        role.setName(row.getString("name"));
        role.setDescription(row.getString("description"));
        role.setSortCode(row.getInt("sortcode"));
        role.setRoleType(RoleTypeEnum.valueOf(row.getString("roletype")));
        role.setAppManageType(AppManageTypeEnum.valueOf(row.getString("appmanagetype")));
        role.setAppUseType(AppUseTypeEnum.valueOf(row.getString("appusetype")));
        for (DynamicObject m : row.getDynamicObjectCollection("members")) {
            (USER.equals(m.getString("membertype")) ? role.getAssignUserIds() : role.getAssignOrgIds()).add(m.getLong("memberid"));
        }
        for (DynamicObject p : row.getDynamicObjectCollection("perms")) {
            EntityPerm perm = new EntityPerm(p.getString("entitynumber"));
            DataRule rule = new DataRule();
            rule.setType(DataRuleTypeEnum.valueOf(p.getString("ruletype")));
            rule.setNoCodeRule(p.getString("rule"));
            perm.setDataRule(rule);
            JSONObject noPerm = JSON.parseObject(p.getString("nopermfields"));
            for (String item : p.getString("permitems").split(",")) {
                if (!item.isEmpty()) {
                    PermItem permItem = new PermItem(item);
                    if (noPerm != null && noPerm.getJSONArray(item) != null) {
                        permItem.getNoPermProperties().addAll(noPerm.getJSONArray(item).toJavaList(String.class));
                    }
                    perm.getPermItemMap().put(item, permItem);
                }
            }
            role.getEntityNumberPermMap().put(perm.getEntityNumber(), perm);
        }
        return role;
    }

    public static PermResult applyPerm(Map<String, Set<String>> formApps) {
        return change(formApps, true);
    }

    public static PermResult deleteAppliedPerm(Map<String, Set<String>> formApps) {
        return change(formApps, false);
    }

    private static PermResult change(Map<String, Set<String>> formApps, boolean apply) {
        createFormAppTable();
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

    private static void createFormAppTable() {
        DB.execute(DBRoute.meta, "create table if not exists t_perm_nocodeformapp (fformid varchar(100), fappid varchar(100))");
    }

    /** The organisations the user's system role reaches: all for a platform administrator, none otherwise. */
    public static QFilter getSystemRoleOrgFilter(long userId, boolean includeSub) {
        return PermissionServiceHelper.isAdminUser(userId) ? QFilter.isNotNull("id") : new QFilter("id", "=", -1L);
    }

    /** The users the user's system role reaches: all for a platform administrator, the user alone otherwise. */
    public static QFilter getSystemRoleUserFilter(long userId, boolean includeSub) {
        return PermissionServiceHelper.isAdminUser(userId) ? QFilter.isNotNull("id") : new QFilter("id", "=", userId);
    }

    /** The organisation ids the user's system role reaches: null (all) for a platform administrator, none otherwise. */
    public static Set<Long> getSystemRoleOrgIds(long userId, boolean includeSub) {
        return PermissionServiceHelper.isAdminUser(userId) ? null : new HashSet<>();
    }

    /** The user ids the user's system role reaches: null (all) for a platform administrator, the user alone otherwise. */
    public static Set<Long> getSystemRoleUserIds(long userId, boolean includeSub) {
        return PermissionServiceHelper.isAdminUser(userId) ? null : new HashSet<>(Collections.singleton(userId));
    }

    /** The rows of a form a user may reach for a permission item: the creator filter when every role of theirs that
     *  names the form limits it to own data, else none (all rows). */
    public static QFilter getDataRuleFilter(long userId, String formId, kd.bos.permission.nocode.model.PermItemEnum item) {
        List<DataRule> rules = getUserRoles(userId).stream().map(r -> r.getEntityNumberPermMap().get(formId))
                .filter(p -> p != null && p.getDataRule() != null).map(EntityPerm::getDataRule).collect(Collectors.toList());
        if (rules.isEmpty() || rules.stream().anyMatch(r -> r.getType() == DataRuleTypeEnum.ALL)) {
            return null;
        }
        return new QFilter("creator", "=", userId);
    }
}
