/*
 * Serves REST save, query and delete requests for roles of no-code apps. Each request goes to one
 * of three nested services, chosen by its parameter type. The save service does one of three
 * things: it reorders roles, copies a role, or creates or updates a single role. For the last case
 * it turns request keys (manage, useType, formPerm, appPerm, users, orgs) into a RolePerm with
 * function, data-rule and field permissions for each entity, saves it, and clears cached list data
 * for the app's menu forms. The query service rebuilds those same request-shaped maps from stored
 * roles, so a client can read a role in the shape it saves. Save, copy, query and delete all call
 * verifyManage on the role's app before acting on a role they have loaded.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.cache.NoCodeCacheHelper;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.AppManageTypeEnum;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.DataRule;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/**
 * Holds no instance state. handle builds a new nested service for each call, and the nested
 * classes share the logger and the row-key constants.
 */
public class SysRoleServiceImpl {

    /**
     * Picks the service by the runtime class of param. The casts to RestApiServiceData<R> are
     * unchecked, so the caller's R must match the chosen service's result type. Any other
     * parameter type raises RestApiException.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            RoleServiceSaveImpl roleServiceSave = new RoleServiceSaveImpl();
            return (RestApiServiceData<R>) roleServiceSave.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            RoleServiceQueryImpl roleServiceQuery = new RoleServiceQueryImpl();
            return (RestApiServiceData<R>) roleServiceQuery.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            RoleDeleteServiceImpl roleServiceDelete = new RoleDeleteServiceImpl();
            return (RestApiServiceData<R>) roleServiceDelete.execute((RestApiDeleteParam) param);
        } else {
            throw new RestApiException("请求不支持");
        }
    }

    /**
     * Shared by the static nested classes; only the query service writes to it.
     */
    private static final Log log = LogFactory.getLog(SysRoleServiceImpl.class);


    /**
     * Handles role writes. execute reads the request-level reorder flag and hands the data list to
     * executeSave, which returns at most one item.
     */
    public static class RoleServiceSaveImpl implements SaveRestApiService {

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long start = System.currentTimeMillis();
            // The reorder flag is read from the raw request data map, not from the data list. A
            // missing key means false, and the value must be a Boolean for the cast to succeed.
            boolean reorder = (boolean) ((Map<String, Object>) param.getRequest().getData()).getOrDefault("reorder", false);
            // 核心入参数据集合
            List<RestApiSaveItemData> saveIds = executeSave(param.getDataList(), reorder);
            // 返回数据对象
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(saveIds);
            //响应时间
            long modelTimeCost = System.currentTimeMillis() - start;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);
            // Reorder returns an empty result list, and allMatch on an empty stream is true, so a
            // completed reorder reports success. Any item whose billStatus is false yields
            // DATA_INVALID with the same response body.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "操作失败", response, modelTimeCost);
        }

        /**
         * Only reorder uses every map in sourceDatas. Copy and save read just the first map, so
         * callers must send at least one map unless reorder is set.
         */
        protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas, boolean reorder) {
            //新增修改的数据
            List<RestApiSaveItemData> results = new ArrayList<>(sourceDatas.size());
            // Reorder returns straight away with the still-empty list, so no item data reaches the
            // response.
            if (reorder) {
                this.reorder(sourceDatas);
                return results;
            }
            Map<String, Object> dataMap = sourceDatas.get(0);
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            //复制
            if ((boolean) dataMap.getOrDefault("copy", false)) {
                copyRole(dataMap, apiSaveData);
            } else {
                String id = (String) dataMap.get("id");
                boolean add = false;
                String appid = (String) dataMap.get("appId");
                RolePerm role;
                // A non-empty id means update: the stored RolePerm is loaded, and its own appId
                // replaces any appId in the request. Without an id a new role is bound to the
                // request's appId, with a provisional sort code of 1 that is replaced below.
                if (StringUtils.isNotEmpty(id)) {
                    role = NoCodePermissionServiceHelper.getRolePerm(id);
                    appid = role.getAppId();
                    apiSaveData.setType("Update");
                } else {
                    add = true;
                    role = new RolePerm();
                    role.setAppId(appid);
                    role.setSortCode(1);
                }
                // Runs after appid is settled, so for updates the management check uses the stored
                // app, not the requested one.
                NoCodePermHelper.verifyManage(appid);
                String name = (String) dataMap.get("name");
                // Names containing $ are rejected before XSS cleaning. A blank or null name skips
                // both steps and is passed on unchanged.
                if (StringUtils.isNotBlank(name)) {
                    if (name.contains("$")) {
                        throw new RestApiException("角色名称不可包含特殊字符");
                    }
                    // 清理XSS悬挂型格式
                    name = StringUtil.cleanXSSParam(name);
                }
                // The response's number carries the display name. The stored name is built by
                // setRoleName from that name and a newly generated id, so updates get a fresh id
                // part too. The query service recovers the display name with getRoleName.
                apiSaveData.setNumber(name);
                name = NoCodePermHelper.setRoleName(name, ID.genStringId());

                role.setName(name);
                String desc = (String) dataMap.get("desc");
                role.setDescription(desc);
                // Only new roles get a sort code here; updates keep their stored one. Without seq
                // a new role goes after the app's existing roles: sort codes 1, 4 and 2 give max
                // 4, so the new role gets 5, and an app with no roles gives 0 + 1 = 1. When sent,
                // seq must be an Integer.
                if (add) {
                    if (!dataMap.containsKey("seq")) {
                        List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
                        // 角色序号
                        int seq = roles.stream().mapToInt(Role::getSortCode).max().orElse(0) + 1;
                        role.setSortCode(seq);
                    } else {
                        int seq = (int) dataMap.get("seq");
                        role.setSortCode(seq);
                    }
                }
                // manage true maps to ALL. false and an absent key both give NONE, so an update
                // that omits manage removes management rights.
                if (dataMap.containsKey("manage")) {
                    boolean manage = (boolean) dataMap.get("manage");
                    role.setAppManageType(manage ? AppManageTypeEnum.ALL : AppManageTypeEnum.NONE);
                } else {
                    role.setAppManageType(AppManageTypeEnum.NONE);
                }
                // An absent useType resets the role to CUSTOM. AppUseTypeEnum.of decides what an
                // unknown string becomes.
                if (dataMap.containsKey("useType")) {
                    String type = (String) dataMap.get("useType");
                    AppUseTypeEnum e = AppUseTypeEnum.of(type);
                    role.setAppUseType(e);
                } else {
                    role.setAppUseType(AppUseTypeEnum.CUSTOM);
                }
                // The entity permission map is replaced by an empty one on every save. An update
                // must therefore resend the full permission set, and a role saved without
                // VIEW_ALL, formPerm or appPerm ends up with no entity permissions.
                role.setEntityNumberPermMap(new HashMap<>());
                // The three branches are exclusive and tested in this order. VIEW_ALL ignores
                // formPerm and appPerm and grants every FuncPermItemEnum item on the public
                // entity, with record code 3, which gives a VIEW_ALL data rule.
                if (role.getAppUseType().equals(AppUseTypeEnum.VIEW_ALL)) {
                    // 构造公共权限实体
                    EntityPerm perm = EntityPerm.createPublicEntityInstance();
                    Map<String, EntityPerm> map = role.getEntityNumberPermMap();
                    map.put(perm.getEntityNumber(), perm);
                    Set<String> funcPermSet = Arrays.stream(FuncPermItemEnum.values()).map(FuncPermItemEnum::getNumber).collect(Collectors.toSet());
                    setFuncPerm(Maps.of("funcPermSet", funcPermSet), perm.getPermItemMap());
                    setDataPerm(Maps.of("record", "3"), perm);
                } else if (dataMap.containsKey("formPerm")) {
                    Map<String, Map<String, Object>> formPerm = (Map<String, Map<String, Object>>) dataMap.get("formPerm");
                    Map<String, EntityPerm> map = role.getEntityNumberPermMap();
                    for (Map.Entry<String, Map<String, Object>> entry : formPerm.entrySet()) {
                        String formId = entry.getKey();
                        EntityPerm entityPerm = new EntityPerm(formId , formId);
                        map.put(formId, entityPerm);
                        // Function items must be set before field permissions, because
                        // setFieldPerm only attaches restrictions to view, input and edit items
                        // already present in the map.
                        setFuncPerm(entry.getValue(), entityPerm.getPermItemMap());
                        setDataPerm(entry.getValue(), entityPerm);
                        setFieldPerm(entry.getValue(), entityPerm, formId);
                    }
                } else if (dataMap.containsKey("appPerm")) {
                    Map<String, Object> appPerm = (Map<String, Object>) dataMap.get("appPerm");
                    EntityPerm perm = EntityPerm.createPublicEntityInstance();
                    Map<String, EntityPerm> map = role.getEntityNumberPermMap();
                    map.put(perm.getEntityNumber(), perm);
                    setFuncPerm(appPerm, perm.getPermItemMap());
                    // appPerm is changed in place so that setDataPerm always builds an OWN rule
                    // here, whatever record value the client sent.
                    appPerm.put("record", "1");
                    setDataPerm(appPerm, perm);
                }
                // Assignments are replaced only when the key is present. An update without users
                // or orgs keeps whatever the loaded RolePerm already carried.
                if (dataMap.containsKey("users")) {
                    assignUser(dataMap, role);
                }
                if (dataMap.containsKey("orgs")) {
                    assignOrg(dataMap, role);
                }
                // Save errors come back on the role, not as exceptions. The id is recorded first,
                // then any errors are serialized as JSON into a RestApiException.
                NoCodePermissionServiceHelper.saveRolePerm(role);
                apiSaveData.setId(role.getId());
                if (!role.getErrors().isEmpty()) {
                    throw new RestApiException(JSON.toJSONString(role.getErrors()));
                }
                apiSaveData.setBillStatus(true);
                // Reached only when the save reported no errors. It uses the role's app id, which
                // for updates is the stored one.
                this.clearListSchemaAndListItemConfigCache(role.getAppId());
            }
            results.add(apiSaveData);
            return results;
        }

        /**
         * Clears two cache entries per menu form of the app. The list schema key comes from
         * NoCodeCacheHelper, and the item-config key is formatted here; for form id f1 it is
         * nocode:listItemConfig:f1.
         */
        private void clearListSchemaAndListItemConfigCache(String appId) {
            NoCodeCacheService cacheService = NoCodeCacheService.getInstance();
            Set<String> formIds = FormMetaUtil.getMenuFormIdsByAppId(appId);
            formIds.forEach(formId -> {
                String listSchemaKey = NoCodeCacheHelper.getCacheKey("list/schema", formId);
                cacheService.remove(listSchemaKey);

                String cacheKey = String.format("nocode:listItemConfig:%s", formId);
                cacheService.remove(cacheKey);
            });
        }

        /**
         * Each org map needs an id (parsed as a long) and a name. Collectors.toMap throws
         * IllegalStateException on duplicate ids, and a missing id or name throws
         * NullPointerException.
         */
        private static void assignOrg(Map<String, Object> dataMap, RolePerm role) {
            long uid = RequestContext.get().getCurrUserId();
            List<Map<String, Object>> orgs = (List<Map<String, Object>>) dataMap.get("orgs");
            Map<Long, String> orgMap = orgs.stream().collect(Collectors.toMap(m -> Long.parseLong(m.get("id").toString()), m -> m.get("name").toString()));


            // Platform managers skip the scope check. For other callers a null scope also skips
            // it; otherwise every requested org must be inside the scope.
            boolean manage = NoCodePermHelper.checkUserPlatManageInNoCode();
            HashSet<Long> oids = new HashSet<>(orgMap.keySet());

            // 非管理员请求中的组织不能超过自己能够授权的范围, 超出则报错
            if (!manage) {
                Set<Long> scope = NoCodePermissionServiceHelper.getSystemRoleOrgIds(uid, true);
                if (Objects.nonNull(scope) && !scope.containsAll(oids)) {
                    // Removing in-scope ids from orgMap leaves only the out-of-scope orgs, whose
                    // names form the error message. For example, requesting {1:A, 2:B} with scope
                    // {1} reports B. oids was copied from the key set beforehand, and the role is
                    // left untouched when the check fails.
                    for (Long s : scope) {
                        orgMap.remove(s);
                    }
                    throw new RestApiException("以下组织不在可授权范围内：" + String.join("，", orgMap.values()));
                }
            }
            // Replaces the role's org assignment with exactly the requested ids; an empty list
            // clears it.
            role.setAssignOrgIds(oids);
        }

        /**
         * Follows the same flow and input rules as assignOrg, with one difference: the app creator
         * is added to a non-null scope, so the creator can be assigned even when outside the
         * caller's own user scope.
         */
        private static void assignUser(Map<String, Object> dataMap, RolePerm role) {
            long uid = RequestContext.get().getCurrUserId();

            List<Map<String, Object>> users = (List<Map<String, Object>>) dataMap.get("users");
            Map<Long, String> userMap = users.stream().collect(Collectors.toMap(m -> Long.parseLong(m.get("id").toString()), m -> m.get("name").toString()));

            boolean manage = NoCodePermHelper.checkUserPlatManageInNoCode();
            HashSet<Long> uids = new HashSet<>(userMap.keySet());

            // 非管理员请求中的用户不能超过自己能够授权的范围, 超出则报错
            if (!manage) {
                Set<Long> scope = NoCodePermissionServiceHelper.getSystemRoleUserIds(uid, true);
                // 应用创建者也在可授权范围内
                if (Objects.nonNull(scope)) {
                    AppServiceHelper.getAppCreator(role.getAppId()).ifPresent(scope::add);
                }
                if (Objects.nonNull(scope) && !scope.containsAll(uids)) {
                    // As in assignOrg, only the names of users outside the scope remain for the
                    // error message.
                    for (Long s : scope) {
                        userMap.remove(s);
                    }
                    throw new RestApiException("以下人员不在可授权范围内：" + String.join("，", userMap.values()));
                }
            }
            role.setAssignUserIds(uids);
        }

        /**
         * Needs the source role's id and checks rights on the source role's app. The new name is
         * the source's display name plus -复制 with a fresh generated id part; for example, display
         * name Sales becomes Sales-复制 before setRoleName. Everything else about the new role comes
         * from copyRolePerm. The returned item carries only billStatus, with no id or type.
         */
        private static void copyRole(Map<String, Object> dataMap, RestApiSaveItemData apiSaveData) {
            String id = (String) dataMap.get("id");
            if (StringUtils.isEmpty(id)) {
                throw new RestApiException("复制时角色id不可为空");
            }
            Role old = NoCodePermissionServiceHelper.getRole(id);
            NoCodePermHelper.verifyManage(old.getAppId());
            String name = NoCodePermHelper.getRoleName(old.getName());
            // 角色名称追加复制后缀
            name += "-复制";
            // 加上唯一id部分
            name = NoCodePermHelper.setRoleName(name, ID.genStringId());
            RolePerm rolePerm = NoCodePermissionServiceHelper.copyRolePerm(id, name);
            if (!rolePerm.getErrors().isEmpty()) {
                throw new RestApiException(String.join(",", rolePerm.getErrors()));
            }
            apiSaveData.setBillStatus(true);
        }

        /**
         * Ids go to updateRoleSort in request order, so list position defines the new sequence. An
         * empty list returns without calling it.
         */
        private void reorder(List<Map<String, Object>> sourceDatas) {
            if (sourceDatas.isEmpty()) {
                return;
            }
            ArrayList<String> ids = new ArrayList<>();

            for (Map<String, Object> dataMap : sourceDatas) {
                String id = (String) dataMap.get("id");
                Role role = NoCodePermissionServiceHelper.getRole(id);
                // A role that is found is checked against its own app before its id is collected.
                if (role != null) {
                    NoCodePermHelper.verifyManage(role.getAppId());
                }
                ids.add(id);
            }
            // A non-empty return value is treated as an error message and raised as is.
            String res = NoCodePermissionServiceHelper.updateRoleSort(ids);
            if (StringUtils.isNotEmpty(res)) {
                throw new RestApiException(res);
            }
        }

        /**
         * Converts function numbers to FuncPermItemEnum ids. Unknown numbers are dropped, and
         * repeated numbers collapse because the map is keyed by id. Each grant starts as a new
         * PermItem, replacing any existing item for that id, so it has no field restrictions until
         * setFieldPerm adds them.
         */
        private void setFuncPerm(Map<String, Object> dataMap, Map<String, PermItem> perm) {
            if (dataMap.containsKey("funcPermSet")) {
                Collection<String> funcPermSet = (Collection<String>) dataMap.get("funcPermSet");
                funcPermSet.stream().map(FuncPermItemEnum::getByNum)
                        .filter(Objects::nonNull)
                        .map(FuncPermItemEnum::getId).forEach(p -> {
                            PermItem item = perm.put(p, new PermItem(p));
                        });
            }
        }

        /**
         * Maps the record code to a data rule: 0 or absent gives ALL, 1 gives OWN, 2 gives CUSTOM
         * with the client's filters, and 3 gives VIEW_ALL. Any other code matches no case, so the
         * new DataRule gets no type or rule from this method. The record value must be a String.
         */
        private void setDataPerm(Map<String, Object> value, EntityPerm entityPerm) {
            DataRule dataRule = new DataRule();
            String record = (String) value.getOrDefault("record", "0");
            switch (record) {
                case "0":
                    dataRule.setType(DataRuleTypeEnum.ALL);
                    break;
                case "1":
                    dataRule.setType(DataRuleTypeEnum.OWN);
                    // 用户
                    dataRule.setNoCodeRule("[{\"fieldName\":\"nocodecreatorfield\",\"compareType\":\"701\",\"value\":[]}]");
                    break;
                case "2":
                    dataRule.setType(DataRuleTypeEnum.CUSTOM);
                    // CUSTOM falls back to ALL when filters are absent or empty, or serialize to
                    // an empty string, so this branch never stores a custom rule without filter
                    // text.
                    if (value.containsKey("filters")) {
                        List<Map<String, Object>> filters = (List<Map<String, Object>>) value.get("filters");
                        String json = SerializationUtils.toJsonString(filters);

                        if (filters.isEmpty() || StringUtils.isEmpty(json)) {
                            dataRule.setType(DataRuleTypeEnum.ALL);
                        } else {
                            dataRule.setNoCodeRule(json);
                        }
                    } else {
                        dataRule.setType(DataRuleTypeEnum.ALL);
                    }
                    break;
                case "3":
                    // 查看所有, 添加创建者过滤字段
                    dataRule.setType(DataRuleTypeEnum.VIEW_ALL);
                    dataRule.setNoCodeRule("[{\"fieldName\":\"nocodecreatorfield\",\"compareType\":\"701\",\"value\":[]}]");
                    break;
            }
            entityPerm.setDataRule(dataRule);
        }


        /**
         * 设置字段权限
         *
         * @param formId     表单id
         */
        private void setFieldPerm(Map<String, Object> value, EntityPerm entityPerm, String formId) {
            // fieldPermSet lists, for each of view, input and edit, the fields the role is denied
            // for that operation. Each list is first widened by addRefBillKey, which changes the
            // request's own list in place. It is then copied into the noPermProperties of the
            // matching PermItem. Restrictions for an operation that setFuncPerm did not grant are
            // dropped.
            MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
            if (value.containsKey("fieldPermSet")) {
                Map<String, List<String>> fieldPermSet = (Map<String, List<String>>) value.get("fieldPermSet");

                // A missing operation key gives an empty list, which adds no restrictions.
                List<String> view = fieldPermSet.getOrDefault("view", new ArrayList<>());
                addRefBillKey(view, dt);
                PermItem viewPerm = entityPerm.getPermItemMap().get(FuncPermItemEnum.view.getId());
                if (viewPerm != null) {
                    view.forEach(e -> viewPerm.getNoPermProperties().add(e));
                }

                List<String> input = fieldPermSet.getOrDefault("input", new ArrayList<>());
                addRefBillKey(input, dt);
                PermItem inputPerm = entityPerm.getPermItemMap().get(FuncPermItemEnum.input.getId());
                if (inputPerm != null) {
                    input.forEach(e -> inputPerm.getNoPermProperties().add(e));
                }

                List<String> edit = fieldPermSet.getOrDefault("edit", new ArrayList<>());
                addRefBillKey(edit, dt);
                PermItem editPerm = entityPerm.getPermItemMap().get(FuncPermItemEnum.edit.getId());
                if (editPerm != null) {
                    edit.forEach(e -> editPerm.getNoPermProperties().add(e));
                }
            }
        }

        /**
         * 添加关联业务表的key 使Role作用域包含对应关联业务表
         */
        private void addRefBillKey(List<String> fields, MainEntityType dt) {
            // Works in two passes, and the order matters. First, each field that is a
            // NoCodeRefBillTableProp pulls its refBillKey into the list. Then any
            // INoCodeRefBillProp field whose non-blank refTableKey is not in the now-widened list
            // is removed. For example, [t1], where t1 is a table prop with refBillKey b1, becomes
            // [t1, b1]; a ref field r whose refTableKey t2 is absent is dropped.
            Set<String> refBillKey = fields.stream()
                    .map(dt::findProperty)
                    .filter(e -> e instanceof NoCodeRefBillTableProp)
                    .map(e -> ((NoCodeRefBillTableProp) e).getRefBillKey())
                    .collect(Collectors.toSet());
            fields.addAll(refBillKey);

            // Names that findProperty does not resolve fail the instanceof test, so they are kept
            // unchanged.
            fields.removeIf(field -> {
                IDataEntityProperty property = dt.findProperty(field);
                return property instanceof INoCodeRefBillProp
                        && StringUtils.isNotBlank(((INoCodeRefBillProp) property).getRefTableKey())
                        && !fields.contains(((INoCodeRefBillProp) property).getRefTableKey());
            });
        }

    }

    /**
     * 查询服务实现
     *
     */
    public static class RoleServiceQueryImpl implements QueryRestApiService {

        /**
         * With roleId it returns that one role, and an unknown id gives zero rows. Otherwise it
         * returns all roles of the app named by the id query parameter. Rows are ordered by sort
         * code and use the same keys the save service reads.
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            log.debug("nocode AppServiceQueryImpl execute begin");
            // 开始时间
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> ret = new ArrayList<>(64);
            List<Role> roles = new ArrayList<>();
            if (param.getRequest().getHttpQueryString().containsKey("roleId")) {
                String roleId = (String) param.getRequest().getHttpQueryString().get("roleId");
                RolePerm role = NoCodePermissionServiceHelper.getRolePerm(roleId);
                if (role != null) {
                    String appid = role.getAppId();

                    NoCodePermHelper.verifyManage(appid);
                    roles = Collections.singletonList(role);
                }
            } else {
                String appid = (String) param.getRequest().getHttpQueryString().get("id");
                NoCodePermHelper.verifyManage(appid);
                roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
            }
            // 批量查询用户
            Set<Long> uids = roles.stream().filter(RolePerm.class::isInstance)
                    .map(roleItem -> (RolePerm) roleItem)
                    .map(RolePerm::getAssignUserIds)
                    .flatMap(Collection::stream).collect(Collectors.toSet());
            // Only RolePerm instances carry assignments. Ids from all roles are merged into one
            // set each, so users and orgs are each loaded with a single cached query.
            Set<Long> oids = roles.stream().filter(RolePerm.class::isInstance)
                    .map(roleItem -> (RolePerm) roleItem)
                    .map(RolePerm::getAssignOrgIds)
                    .flatMap(Collection::stream).collect(Collectors.toSet());

            // Maps id to (name, number). Ids not found in bos_user are missing here and are left
            // out of that role's users list below.
            Map<Long, Pair<String, String>> userInfos = new HashMap<>();
            if (!uids.isEmpty()) {
                QFilter[] filters = new QFilter[]{
                        new QFilter("id", "in", uids)
                };
                String select = String.join(",", "number", "name");
                Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("bos_user", select, filters);
                for (Map.Entry<Object, DynamicObject> entry : dynamicObjects.entrySet()) {
                    String name = entry.getValue().getString("name");
                    String number = entry.getValue().getString("number");
                    userInfos.put((Long) entry.getKey(), new Pair<>(name, number));
                }
            }

            Map<Long, Pair<String, String>> orgInfos = new HashMap<>();
            if (!oids.isEmpty()) {
                QFilter[] filters = new QFilter[]{
                        new QFilter("id", "in", oids)
                };
                String select = String.join(",", "number", "name");
                Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("bos_org", select, filters);
                for (Map.Entry<Object, DynamicObject> entry : dynamicObjects.entrySet()) {
                    String name = entry.getValue().getString("name");
                    String number = entry.getValue().getString("number");
                    orgInfos.put((Long) entry.getKey(), new Pair<>(name, number));
                }
            }

            // Rows follow ascending sort code; ties keep their load order because List.sort is
            // stable.
            roles.sort(Comparator.comparingInt(Role::getSortCode));

            for (Role r : roles) {
                Map<String, Object> role = new LinkedHashMap<>();
                ret.add(role);
                role.put(PROP_ID, r.getId());
                role.put(PROP_NAME, NoCodePermHelper.getRoleName(r.getName()));
                role.put(PROP_DESC, r.getDescription());
                role.put(PROP_APPID, r.getAppId());
                role.put(PROP_SEQ, r.getSortCode());
                role.put("system", r.isSystem());
                if (r instanceof RolePerm) {
                    for (Long orgId : ((RolePerm) r).getAssignOrgIds()) {
                        // computeIfAbsent runs inside the loop. A role with no assigned orgs
                        // therefore gets no orgs key at all, while a role whose orgs are all
                        // unresolved gets an empty list. The same holds for users below.
                        List<Map<String, Object>> orgs = (List<Map<String, Object>>) role.computeIfAbsent("orgs", s -> new ArrayList<>());
                        HashMap<String, Object> map = new HashMap<>();
                        if (orgInfos.containsKey(orgId)) {
                            orgs.add(map);
                            map.put("id", orgId);
                            map.put("name", orgInfos.get(orgId).getKey());
                            map.put("number", orgInfos.get(orgId).getValue());
                        }
                    }
                    for (Long userId : ((RolePerm) r).getAssignUserIds()) {
                        List<Map<String, Object>> users = (List<Map<String, Object>>) role.computeIfAbsent("users", s -> new ArrayList<>());
                        HashMap<String, Object> map = new HashMap<>();
                        if (userInfos.containsKey(userId)) {
                            users.add(map);
                            map.put("id", userId);
                            map.put("name", userInfos.get(userId).getKey());
                            map.put("number", userInfos.get(userId).getValue());
                        }
                    }

                    // 返回不同功能权限
                    Map<String, EntityPerm> entityPermMap = ((RolePerm) r).getEntityNumberPermMap();
                    for (Map.Entry<String, EntityPerm> entry : entityPermMap.entrySet()) {
                        // OWN and VIEW_ALL roles report function numbers under one appPerm map,
                        // merged across all their entities. Other use types get one formPerm entry
                        // per entity, holding function numbers, record code, filters and field
                        // restrictions.
                        if (r.getAppUseType() == AppUseTypeEnum.OWN ||
                                r.getAppUseType() == AppUseTypeEnum.VIEW_ALL) {
                            Map<String, Object> appPerm = (Map<String, Object>) role.computeIfAbsent("appPerm", s -> new HashMap<>());
                            List<String> permIds = (List<String>) appPerm.computeIfAbsent("funcPermSet", s -> new ArrayList<>());
                            entry.getValue().getPermItemMap().keySet().stream().map(FuncPermItemEnum::getById)
                                    .filter(Objects::nonNull)
                                    .map(FuncPermItemEnum::getNumber)
                                    .forEach(permIds::add);
                        } else {
                            Map<String, Object> formPerm = (Map<String, Object>) role.computeIfAbsent("formPerm", s -> new HashMap<>());
                            Map<String, Object> funcPerm = (Map<String, Object>) formPerm.computeIfAbsent(entry.getKey(), s -> new HashMap<>());
                            List<String> permIds = (List<String>) funcPerm.computeIfAbsent("funcPermSet", s -> new ArrayList<>());
                            Map<String, PermItem> permItemMap = entry.getValue().getPermItemMap();
                            permItemMap.keySet().stream().map(FuncPermItemEnum::getById)
                                    .filter(Objects::nonNull)
                                    .map(FuncPermItemEnum::getNumber)
                                    .forEach(permIds::add);
                            DataRule dataRule = entry.getValue().getDataRule();
                            // The reverse of setDataPerm: ALL becomes 0, OWN 1, CUSTOM 2 and
                            // VIEW_ALL 3. A type not listed here adds no record key.
                            switch (dataRule.getType()) {
                                case ALL:
                                    funcPerm.put("record", "0");
                                    break;
                                case OWN:
                                    funcPerm.put("record", "1");
                                    break;
                                case VIEW_ALL:
                                    funcPerm.put("record", "3");
                                    break;
                                case CUSTOM:
                                    funcPerm.put("record", "2");
                                    // 去除无效的过滤条件
                                    List<Map<String, Object>> filterRows = (List<Map<String, Object>>) JSONArray.parse(dataRule.getNoCodeRule());
                                    ListFilterConfigUtils.clearInvalidFilterRows(entry.getKey(), filterRows);
                                    funcPerm.put("filters", filterRows);
                                    break;
                            }
                            // fieldPermSet is present on every form entry. It holds view, input
                            // and edit sets only for operations the role has, and sets drop
                            // repeated field keys.
                            Map<String, Object> fieldPermSet = (Map<String, Object>) funcPerm.computeIfAbsent("fieldPermSet", s -> new HashMap<>());
                            if (permItemMap.containsKey(FuncPermItemEnum.view.getId())) {
                                PermItem item = permItemMap.get(FuncPermItemEnum.view.getId());
                                Set<String> set = (Set<String>) fieldPermSet.computeIfAbsent("view", s -> new HashSet<>());
                                set.addAll(item.getNoPermProperties());
                            }
                            if (permItemMap.containsKey(FuncPermItemEnum.input.getId())) {
                                PermItem item = permItemMap.get(FuncPermItemEnum.input.getId());
                                Set<String> set = (Set<String>) fieldPermSet.computeIfAbsent("input", s -> new HashSet<>());
                                set.addAll(item.getNoPermProperties());
                            }
                            if (permItemMap.containsKey(FuncPermItemEnum.edit.getId())) {
                                PermItem item = permItemMap.get(FuncPermItemEnum.edit.getId());
                                Set<String> set = (Set<String>) fieldPermSet.computeIfAbsent("edit", s -> new HashSet<>());
                                set.addAll(item.getNoPermProperties());
                            }
                        }
                    }
                }
                // manage and useType are written for every role, including roles that are not
                // RolePerm.
                role.put("manage", r.getAppManageType() == AppManageTypeEnum.ALL);
                // 应用使用范围
                role.put("useType", r.getAppUseType().getValue());
            }

            RestApiQueryResult result = new RestApiQueryResult();
            result.setRows(ret);
            // totalCount is the number of roles, which equals the number of rows.
            result.setTotalCount(roles.size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            log.debug("nocode AppServiceQueryImpl execute end");
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }
    }

    /**
     * 删除服务实现
     *
     */
    public static class RoleDeleteServiceImpl implements DeleteRestApiService {

        /**
         * Deletes only the first entry of the request's data list. The role must exist, the caller
         * must manage its app, and system roles are refused before any deletion. Deletion errors
         * come back on the role and produce a failed item carrying them. The overall status
         * follows that single item's billStatus.
         */
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            long start = System.currentTimeMillis();
            Map<String, Object> data = (Map<String, Object>) param.getRequest().getData();
            List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("data");
            String id = (String) list.get(0).get("id");
            RolePerm role = NoCodePermissionServiceHelper.getRolePerm(id);
            if (role == null) {
                throw new RestApiException("unknown role");
            }
            String appid = role.getAppId();
            NoCodePermHelper.verifyManage(appid);
            if (role.isSystem()) {
                throw new RestApiException("系统预置角色不可删除");
            }

            NoCodePermissionServiceHelper.deleteRole(role);

            RestApiDeleteResult ret = new RestApiDeleteResult();
            RestBaseFilterItemData item = new RestBaseFilterItemData();
            if (!role.getErrors().isEmpty()) {
                item.setBillStatus(false);
                item.setErrors(new ArrayList<>(role.getErrors()));
                ret.setSuccessCount(0L);
                ret.setFailCount(1L);
            } else {
                item.setId(id);
                item.setBillStatus(true);
                ret.setSuccessCount(1L);
                ret.setFailCount(0L);
            }
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(1);
            resultsData.add(item);
            long end = System.currentTimeMillis();
            ret.setTotalCount(1L);
            ret.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(ret);
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);
        }
    }

    /**
     * Row keys for query results. They match the keys the save service reads: id, name, desc,
     * appId and seq.
     */
    private static final String PROP_ID = "id";
    private static final String PROP_NAME = "name";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_DESC = "desc";
    private static final String PROP_SEQ = "seq";
    private static final String PROP_APPID = "appId";
    private static final int ROLE_NAME_MAX_LENGTH = 50;

}
