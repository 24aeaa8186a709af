/*
 * Answers permission questions for the current request user in no-code apps, as flags, exceptions
 * or query filters. In getFuncPerms, getDataPermFilters and getNoViewFieldPermSet, platform
 * administrators and app managers receive everything. All other users are judged from the RolePerm
 * objects of their roles, looked up by form id in each role's entity permission map. getFuncPerms
 * is the shared core of the function checks, while getDataPermFilters builds the row filter that
 * combinePermFilter appends. Share links are resolved through the share service and their JSON
 * context. Role helpers create, update and delete app roles, storing names with a '$' suffix.
 */
package kd.bos.nocode.utils;

import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.orm.query.QFilter;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.share.NoCodeShare;
import kd.bos.share.service.NoCodeShareSerivce;

/**
 * 无代码权限帮助类
 */
public class NoCodePermHelper {

    private NoCodePermHelper() {
    }

    /**
     * 表单是否已发布在应用中（存在且属于该应用）
     */
    public static boolean checkPublishEnt(String appId, String formId) {
        // The form must exist first, so a missing form returns false before its app id is looked
        // up; Objects.equals lets a null app id compare without throwing.
        return NcEntityTypeUtil.isFormExist(formId) && java.util.Objects.equals(appId, FormMetaUtil.getAppIdByFormId(formId));
    }

    /**
     * 当前用户是否平台管理员
     */
    public static boolean checkUserPlatManageInNoCode() {
        return PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    }

    /**
     * 校验当前用户是平台管理员，否则抛出异常
     */
    public static void verifyPlatManage() {
        if (!checkUserPlatManageInNoCode()) {
            throw new RestApiException("无平台管理权限");
        }
    }

    /**
     * 当前用户能否创建应用：平台管理员，或无代码平台应用下某角色的成员
     */
    public static boolean checkUserAppCreateInNoCode() {
        long userId = RequestContext.get().getCurrUserId();
        // For non-administrators, only membership in a role whose app id equals PLATFORM_APP_ID
        // grants app creation; roles of other apps do not count.
        return PermissionServiceHelper.isAdminUser(userId) || NoCodePermissionServiceHelper.getUserRoles(userId).stream()
                .anyMatch(r -> PLATFORM_APP_ID.equals(r.getAppId()));
    }

    /** 无代码平台自身的应用 */
    private static final String PLATFORM_APP_ID = "2HGKTA7HH43C";

    /**
     * 删除应用下的全部角色
     */
    public static void delAppRoles(String appId) {
        for (kd.bos.permission.nocode.model.Role role : NoCodePermissionServiceHelper.getRoleByAppId(appId)) {
            NoCodePermissionServiceHelper.deleteRole(NoCodePermissionServiceHelper.getRolePerm(role.getId()));
        }
    }

    /**
     * 为应用生成管理员角色（系统角色，管理全部），当前用户为其成员
     */
    public static void genAdminRole(String appId) {
        genAdminRole(RequestContext.get().getCurrUserId(), appId);
    }

    /**
     * 为应用生成管理员角色（系统角色，管理全部），该用户为其成员；应用已有管理员角色（如从模板复制）时只加入该用户
     */
    public static void genAdminRole(long userId, String appId) {
        // Only the first system role found is used: the user is added to it and the method returns
        // without creating a new role.
        for (kd.bos.permission.nocode.model.Role r : NoCodePermissionServiceHelper.getRoleByAppId(appId)) {
            if (r.isSystem()) {
                RolePerm admin = NoCodePermissionServiceHelper.getRolePerm(r.getId());
                // Set.add returns false when the user is already a member, so an unchanged role is
                // not saved again.
                if (admin.getAssignUserIds().add(userId)) {
                    NoCodePermissionServiceHelper.saveRolePerm(admin);
                }
                return;
            }
        }
        // No system role exists yet: a new one is built that manages and uses everything, with its
        // stored name made by setRoleName from the admin name and the app id.
        RolePerm role = new RolePerm();
        role.setAppId(appId);
        role.setName(setRoleName("管理员", appId));
        role.setSortCode(0);
        role.setRoleType(kd.bos.permission.nocode.model.RoleTypeEnum.SYSTEM);
        role.setAppManageType(kd.bos.permission.nocode.model.AppManageTypeEnum.ALL);
        role.setAppUseType(kd.bos.permission.nocode.model.AppUseTypeEnum.ALL);
        role.setAssignUserIds(new java.util.HashSet<>(java.util.Collections.singleton(userId)));
        role.setEntityNumberPermMap(new HashMap<>());
        NoCodePermissionServiceHelper.saveRolePerm(role);
        // Errors collected on the role object are checked after saving, and any error aborts with
        // all messages joined by commas.
        if (!role.getErrors().isEmpty()) {
            throw new RestApiException(String.join(",", role.getErrors()));
        }
    }

    /**
     * 更换应用管理员：应用的系统角色中，原创建人换为新创建人
     */
    public static void changeAdminRole(String appId, Long creatorId, Long oldCreatorId) {
        for (kd.bos.permission.nocode.model.Role r : NoCodePermissionServiceHelper.getRoleByAppId(appId)) {
            RolePerm role = NoCodePermissionServiceHelper.getRolePerm(r.getId());
            if (!role.isSystem()) {
                continue;
            }
            // Remove runs before add, so when the new and old creator are the same user that user
            // stays a member; every system role of the app is changed and saved.
            role.getAssignUserIds().remove(oldCreatorId);
            role.getAssignUserIds().add(creatorId);
            NoCodePermissionServiceHelper.saveRolePerm(role);
        }
    }

    /**
     * 校验当前用户可使用该应用，否则抛出异常
     */
    public static void verifyUsePerm(String appId) {
        if (!NoCodePermissionServiceHelper.getUsableAppIds(RequestContext.get().getCurrUserId()).contains(appId)) {
            throw new RestApiException("无应用使用权限");
        }
    }

    /** 角色名称后缀分隔符：名称 + "$" + 唯一标识，使同名角色可并存 */
    private static final String ROLE_NAME_SEPARATOR = "$";

    /**
     * 存储用的角色名称
     */
    public static String setRoleName(String name, String uniqueId) {
        // "Admin" with unique id "app1" is stored as "Admin$app1".
        return name + ROLE_NAME_SEPARATOR + uniqueId;
    }

    /**
     * 显示用的角色名称（去掉唯一标识）
     */
    public static String getRoleName(String name) {
        if (name == null) {
            return null;
        }
        int i = name.indexOf(ROLE_NAME_SEPARATOR);
        // The name is cut at the first '$', so "Admin$app1" gives "Admin"; a name without '$' is
        // returned as is.
        return i < 0 ? name : name.substring(0, i);
    }

    /**
     * 当前用户是否管理该应用
     */
    public static boolean isAppManager(String appId) {
        return checkUserPlatManageInNoCode()
                || NoCodePermissionServiceHelper.getManageAppIds(RequestContext.get().getCurrUserId()).contains(appId);
    }

    /**
     * 校验当前用户管理该应用，否则抛出异常
     */
    public static void verifyManage(String appId) {
        if (!isAppManager(appId)) {
            throw new RestApiException("无应用管理权限");
        }
    }

    /**
     * 用户是否管理该应用（平台管理员管理所有应用）
     */
    public static boolean checkUserAppManageInNoCode(long userId, String appId) {
        return PermissionServiceHelper.isAdminUser(userId) || NoCodePermissionServiceHelper.getManageAppIds(userId).contains(appId);
    }

    /**
     * 应用的管理权限和使用权限：管理员可管理、可使用；应用角色的成员可使用
     */
    public static void queryManagePerm(String appId, Map<String, Object> ret) {
        boolean manage = isAppManager(appId);
        long userId = RequestContext.get().getCurrUserId();
        // appId must not be null here; use is granted to managers or to members of any role of
        // this app, without looking at form-level grants.
        boolean use = manage || NoCodePermissionServiceHelper.getUserRoles(userId).stream().anyMatch(r -> appId.equals(r.getAppId()));
        ret.put("manage", manage);
        ret.put("use", use);
    }

    /**
     * 当前用户在表单上的功能权限：应用管理员拥有全部权限，其他用户为其角色在该表单上授予的权限项
     */
    public static void queryFuncPermItems(String formId, Map<String, Object> ret) {
        Map<String, Boolean> perms = getFuncPerms(formId, null);
        // Every enum item appears in ret, keyed by its number; items the user lacks get false
        // because getFuncPerms only stores true entries.
        for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
            ret.put(item.getNumber(), perms.getOrDefault(item.getId(), false));
        }
    }

    /**
     * 当前用户对表单某条数据的权限（按权限项id）：角色的数据规则为全部数据，或自定义规则包含该数据时，其权限项生效
     */
    public static Map<String, Boolean> checkAllDataPermInNoCode(String formId, long pkId) {
        return getFuncPerms(formId, pkId);
    }

    /**
     * 当前用户能否访问表单的这条数据：有任一权限项对该数据生效
     */
    public static boolean checkDataPermInNoCode(String formId, long pkId) {
        // A single item granted for the row is enough for access.
        return !getFuncPerms(formId, pkId).isEmpty();
    }

    /**
     * Maps each granted item id to true; an absent id means not granted. With pkId null, data
     * rules are ignored and every role granting the form adds its items; with a pkId, a role adds
     * items only when ruleContains accepts that row. Example: role A grants view and edit with a
     * rule excluding the row, role B grants view for all data, so only view is returned.
     */
    private static Map<String, Boolean> getFuncPerms(String formId, Long pkId) {
        Map<String, Boolean> perms = new HashMap<>();
        String appId = MetadataDao.getAppIdByFormId(formId);
        // The null check skips the manager lookup for a form without an app; platform
        // administrators and app managers receive every FuncPermItemEnum id.
        if (checkUserPlatManageInNoCode() || (appId != null && isAppManager(appId))) {
            for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
                perms.put(item.getId(), true);
            }
            return perms;
        }
        for (RolePerm role : NoCodePermissionServiceHelper.getUserRoles(RequestContext.get().getCurrUserId())) {
            EntityPerm perm = role.getEntityNumberPermMap().get(formId);
            if (perm != null && (pkId == null || ruleContains(formId, perm, pkId))) {
                perm.getPermItemMap().keySet().forEach(id -> perms.put(id, true));
            }
        }
        return perms;
    }

    /** 数据规则是否包含该数据：全部数据，本人数据按规则条件查得该数据，或 id 条件的取值中有该数据 */
    private static boolean ruleContains(String formId, EntityPerm perm, long pkId) {
        // For an own-data rule, the rule's filters plus an id filter run as an existence query on
        // the form, so the row must both match the rule and be this row.
        if (perm.getDataRule() != null && perm.getDataRule().getType() == DataRuleTypeEnum.OWN) {
            List<QFilter> filters = new ArrayList<>(Arrays.asList(ruleFilters(formId, perm)));
            filters.add(new QFilter("id", "=", pkId));
            // Size 1 means the rule produced no filters and only the id filter was added, so the
            // row counts as covered without a query.
            return filters.size() == 1 || QueryServiceHelper.exists(formId, filters.toArray(new QFilter[0]));
        }
        // A missing rule, or any type other than OWN and CUSTOM, counts as all data.
        if (perm.getDataRule() == null || perm.getDataRule().getType() != DataRuleTypeEnum.CUSTOM) {
            return true;
        }
        // For a custom rule only conditions whose fieldName is "id" are read, and the row matches
        // when any of their fieldValue entries equals the pk as text, e.g. pkId 1001 matches
        // "1001"; conditions on other fields never match here.
        JSONArray conditions = JSON.parseArray(perm.getDataRule().getNoCodeRule());
        for (int i = 0; conditions != null && i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            JSONArray values = condition.getJSONArray("value");
            for (int j = 0; "id".equals(condition.getString("fieldName")) && values != null && j < values.size(); j++) {
                if (String.valueOf(pkId).equals(values.getJSONObject(j).getString("fieldValue"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 角色数据规则的过滤条件 */
    private static QFilter[] ruleFilters(String formId, EntityPerm perm) {
        // The rule JSON becomes filter rows, then QFilters for the form; ruleContains and
        // getDataPermFilters both rely on this.
        List<Map<String, Object>> rows = ListFilterConfigUtils.getValueList(perm.getDataRule().getNoCodeRule());
        return FilterUtil.getQFilters(formId, ListFilterConfigUtils.buildFilter(rows, formId), true);
    }

    /**
     * 校验当前用户在表单上有该功能权限，否则抛出异常
     */
    public static void verifyFuncPerm(FuncPermItemEnum item, String formId) {
        // Checked without a row id, so data rules do not narrow this check; the message includes
        // the item number.
        if (!getFuncPerms(formId, null).getOrDefault(item.getId(), false)) {
            throw new RestApiException("无" + item.getNumber() + "权限");
        }
    }

    /**
     * 同 verifyFuncPerm，模板应用不校验
     */
    public static void verifyFuncPermPassTemp(FuncPermItemEnum item, String appId, String formId) {
        // Template app ids are queried on each call, and for those apps no function check is made.
        if (!NoCodeTemplateUtil.queryTemplateAppIds().contains(appId)) {
            verifyFuncPerm(item, formId);
        }
    }

    /**
     * 是否通过有效分享访问该应用的该表单
     */
    public static boolean isShare(String appId, String formId, String shareId) {
        // appId and formId must not be null, since equals is called on them.
        JSONObject context = getShareContext(shareId);
        return context != null && appId.equals(context.getString("appId")) && formId.equals(context.getString("formId"));
    }

    /**
     * 是否查看分享
     */
    public static boolean isViewShare(String shareId) {
        JSONObject context = getShareContext(shareId);
        return context != null && "view".equals(context.getString("type"));
    }

    /**
     * 是否新增（填写）分享
     */
    public static boolean isAddShare(String shareId) {
        JSONObject context = getShareContext(shareId);
        return context != null && "add".equals(context.getString("type"));
    }

    /**
     * 新增分享的填写方式
     */
    public static ShareInputMode getAddShareMode(String shareId) {
        JSONObject context = getShareContext(shareId);
        // A missing, unknown or invalid share passes null to ShareInputMode.fromValue.
        return ShareInputMode.fromValue(context == null ? null : context.getString("inputMode"));
    }

    /** 有效分享的上下文（appId、formId、type、inputMode），无效时为 null */
    private static JSONObject getShareContext(String shareId) {
        if (shareId == null || shareId.isEmpty()) {
            return null;
        }
        // Only the text before the first '_' is used as the share id, so "abc_2" looks up "abc"; a
        // share that is missing or not valid gives null.
        NoCodeShare share = new NoCodeShareSerivce().getShare(shareId.split("_")[0]);
        return share == null || !share.isValid() ? null : JSON.parseObject(share.getContext());
    }

    /**
     * 当前用户在表单上是否有该功能权限
     */
    public static boolean checkFuncPerm(FuncPermItemEnum item, String formId) {
        return getFuncPerms(formId, null).getOrDefault(item.getId(), false);
    }

    /**
     * 查询条件加上当前用户在表单上的数据权限条件（模板应用不加）
     */
    public static QFilter[] combinePermFilter(String appId, String formId, QFilter[] filters) {
        // For template apps the caller's array is returned unchanged, even when it is null.
        if (appId != null && NoCodeTemplateUtil.queryTemplateAppIds().contains(appId)) {
            return filters;
        }
        // A null array counts as empty, and a new array is returned rather than changing the
        // caller's.
        List<QFilter> all = new ArrayList<>(filters == null ? new ArrayList<>() : Arrays.asList(filters));
        all.addAll(getDataPermFilters(formId));
        return all.toArray(new QFilter[0]);
    }

    /**
     * 当前用户在表单上的数据权限条件：管理员或任一角色为全部数据时无条件；
     * 否则为各角色自定义数据规则（本人数据：创建人为当前用户）之“或”；没有角色授权该表单时查不到数据
     */
    public static List<QFilter> getDataPermFilters(String formId) {
        List<QFilter> filters = new ArrayList<>(1);
        String appId = MetadataDao.getAppIdByFormId(formId);
        // Administrators and app managers get an empty list, meaning no row restriction.
        if (checkUserPlatManageInNoCode() || (appId != null && isAppManager(appId))) {
            return filters;
        }
        QFilter ruleFilter = null;
        boolean granted = false;
        // Roles without an entry for the form are skipped; one granting role with no rule, or a
        // rule type other than CUSTOM or OWN, lifts all restrictions at once.
        for (RolePerm role : NoCodePermissionServiceHelper.getUserRoles(RequestContext.get().getCurrUserId())) {
            EntityPerm perm = role.getEntityNumberPermMap().get(formId);
            if (perm == null) {
                continue;
            }
            granted = true;
            DataRuleTypeEnum ruleType = perm.getDataRule() == null ? null : perm.getDataRule().getType();
            if (ruleType != DataRuleTypeEnum.CUSTOM && ruleType != DataRuleTypeEnum.OWN) {
                return filters;
            }
            QFilter roleFilter = null;
            // Within one role all rule filters are combined with AND.
            for (QFilter f : ruleFilters(formId, perm)) {
                roleFilter = roleFilter == null ? f : roleFilter.and(f);
            }
            // A role whose rule yields no filters also lifts all restrictions.
            if (roleFilter == null) {
                return filters;
            }
            // Across roles the filters are combined with OR, so a row allowed by any role is
            // visible: roles with filters fA and fB give fA or fB.
            ruleFilter = ruleFilter == null ? roleFilter : ruleFilter.or(roleFilter);
        }
        // When no role grants the form, an id = -1 condition is added so that the query finds no
        // data.
        if (!granted) {
            filters.add(new QFilter("id", "=", -1L));
        } else if (ruleFilter != null) {
            filters.add(ruleFilter);
        }
        return filters;
    }

    /**
     * 当前用户在表单上不可查看的字段：管理员没有；否则为其授予该表单查看权限的各角色都不可查看的字段
     */
    public static java.util.Set<String> getNoViewFieldPermSet(String formId) {
        // null marks that no view-granting role has been seen yet, which differs from an empty
        // intersection.
        java.util.Set<String> hides = null;
        String appId = MetadataDao.getAppIdByFormId(formId);
        if (checkUserPlatManageInNoCode() || (appId != null && isAppManager(appId))) {
            return new java.util.HashSet<>(0);
        }
        for (RolePerm role : NoCodePermissionServiceHelper.getUserRoles(RequestContext.get().getCurrUserId())) {
            EntityPerm perm = role.getEntityNumberPermMap().get(formId);
            PermItem view = perm == null ? null : perm.getPermItemMap().get(FuncPermItemEnum.view.getId());
            if (view != null) {
                // The first view-granting role's hidden fields are copied into a new set, so
                // retainAll below never changes the role's own collection.
                if (hides == null) {
                    hides = new java.util.HashSet<>(view.getNoPermProperties());
                } else {
                    // Later roles intersect, so a field stays hidden only if every view-granting
                    // role hides it: {a,b} and {b,c} give {b}.
                    hides.retainAll(view.getNoPermProperties());
                }
            }
        }
        // Without any view-granting role the result is an empty set.
        return hides == null ? new java.util.HashSet<>(0) : hides;
    }

    /**
     * 当前用户对表单某条数据是否有编辑权限
     */
    public static boolean checkDataEditPermInNoCode(String formId, Object pkId) {
        // pkId is turned into text and parsed as a long, so a non-numeric id throws
        // NumberFormatException; the edit item must be granted under the row's data rules.
        return getFuncPerms(formId, Long.valueOf(String.valueOf(pkId))).getOrDefault(FuncPermItemEnum.edit.getId(), false);
    }
}
