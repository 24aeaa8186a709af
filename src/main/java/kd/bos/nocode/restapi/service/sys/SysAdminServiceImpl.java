/*
 * Handles platform-administrator maintenance of system roles that belong to one fixed app id,
 * through a single REST entry point. handle picks one of three nested services by the runtime type
 * of the parameter, and each service checks platform-management permission before it does anything
 * else. Saving either reorders roles, copies a role, or builds a RolePerm from the first request
 * row and persists it. The row supplies the name, description, sort code, manage and create flags,
 * assigned users and orgs, and, for non-managing roles, user and org data scopes. Querying returns
 * one role or all roles of the app, sorted by sort code, with user and org ids resolved to name
 * and number through cached lookups. Deleting removes one role by id and reports either success or
 * the role's errors.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.bos.permission.nocode.model.RoleTypeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

import org.jetbrains.annotations.NotNull;

public class SysAdminServiceImpl {

  /**
   * A new service instance is created on every call, and its result is cast unchecked to the
   * caller's R. Any parameter type other than save, query or delete raises a RestApiException
   * saying the request is not supported.
   */
  public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
    if (param instanceof RestApiSaveParam) {
      AdminServiceSaveImpl adminServiceSave = new AdminServiceSaveImpl();
      return (RestApiServiceData<R>) adminServiceSave.execute((RestApiSaveParam) param);
    } else if (param instanceof RestApiQueryParam) {
      AdminServiceQueryImpl adminServiceQuery = new AdminServiceQueryImpl();
      return (RestApiServiceData<R>) adminServiceQuery.execute((RestApiQueryParam) param);
    } else if (param instanceof RestApiDeleteParam) {
      AdminDeleteServiceImpl adminServiceDelete = new AdminDeleteServiceImpl();
      return (RestApiServiceData<R>) adminServiceDelete.execute((RestApiDeleteParam) param);
    } else {
      throw new RestApiException("请求不支持");
    }
  }

  /**
   * These keys serve as field names in request and response maps, and PROP_ID, PROP_NAME and
   * PROP_NUMBER also serve as column names in the cached lookups.
   */
  private static final Log log = LogFactory.getLog(SysAdminServiceImpl.class);
  private static final String PROP_ID = "id";
  private static final String PROP_NAME = "name";
  private static final String PROP_NUMBER = "number";
  private static final String PROP_DESC = "desc";
  private static final String PROP_SEQ = "seq";

  public static class AdminServiceSaveImpl implements SaveRestApiService {
    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {

      //校验管理员权限
      long startTime = System.currentTimeMillis();
      // The permission check runs before the request is read, so a caller without
      // platform-management rights fails before any role is changed.
      NoCodePermHelper.verifyPlatManage();

      Map<String, Object> data = (Map<String, Object>) param.getRequest().getData();
      // The reorder flag comes from the request-level data map, not from the row maps, and counts
      // as false when it is absent.
      boolean reorder = (boolean) data.getOrDefault("reorder", false);
      //请求数据处理
      List<RestApiSaveItemData> saveIds = executeSave(param.getDataList(), reorder);
      //构建返回参数
      RestApiSaveResult apiSaveResult = RestApiSaveResult.of(saveIds);
      long modelTimeCost = System.currentTimeMillis() - startTime;

      RestApiResponse<RestApiSaveResult> response = new RestApiResponse();
      response.setData(apiSaveResult);
      // In reorder mode the result list is empty, and allMatch on an empty stream yields true, so
      // a reorder that does not throw is reported as a success.
      boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
      if (allMatch) {
        return RestApiServiceData.ofTrue(response, modelTimeCost);
      }
      return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), "操作失败", response, modelTimeCost);
    }

    /**
     * Three modes apply, in this order of precedence: reorder with the whole list, copy with the
     * first row, and create-or-update with the first row. Outside reorder mode, any rows after the
     * first are ignored.
     */
    protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas, boolean reorder) {
      List<RestApiSaveItemData> results = new ArrayList<>(sourceDatas.size());

      // reorder only
      if (reorder) {
        reorder(sourceDatas);
        return results;
      }
      // In non-reorder mode an empty list makes get(0) throw IndexOutOfBoundsException.
      Map<String, Object> dataMap = sourceDatas.get(0);
      RestApiSaveItemData apiSaveData = new RestApiSaveItemData();

      //复制角色
      if ((boolean) dataMap.getOrDefault("copy", false)) {
        copyRole(dataMap, apiSaveData);
        results.add(apiSaveData);
        return results;
      }

      String id = (String) dataMap.get(PROP_ID);
      RolePerm role;
      String appid = "2HGKTA7HH43C";
      boolean add = false;
      // A non-empty id loads the existing role and marks the item as "Update". Otherwise a new
      // RolePerm is bound to the fixed app id with a provisional sort code of 1, which the block
      // at 154 replaces.
      if (StringUtils.isNotEmpty(id)) {
        role = NoCodePermissionServiceHelper.getRolePerm(id);
        apiSaveData.setType("Update");
      } else {
        add = true;
        role = new RolePerm();
        role.setAppId(appid);
        role.setSortCode(1);
      }

      String name = (String) dataMap.get(PROP_NAME);
      if (StringUtils.isNotBlank(name)) {
        // A name containing "$" is rejected before cleaning. The item's number receives the
        // cleaned plain name, and the stored name is that plain name combined by setRoleName with
        // a freshly generated id; the query side turns it back with getRoleName. A new id is
        // generated on updates as well.
        if (name.contains("$")) {
          throw new RestApiException("角色名称不可包含特殊字符");
        }
        name = StringUtil.cleanXSSParam(name);
      }
      apiSaveData.setNumber(name);
      name = NoCodePermHelper.setRoleName(name, ID.genStringId());
      role.setName(name);

      String desc = (String) dataMap.get(PROP_DESC);
      role.setDescription(desc);
      // The sort code is set only for new roles. Without seq it becomes the app's highest sort
      // code plus one, so existing codes 1, 3 and 2 give 4, and no roles gives orElse(0) + 1 = 1.
      // A supplied seq is cast straight to int.
      if (add) {
        if (!dataMap.containsKey(PROP_SEQ)) {
          List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
          int seq = roles.stream().mapToInt(Role::getSortCode).max().orElse(0) + 1;
          role.setSortCode(seq);
        } else {
          int seq = (int) dataMap.get(PROP_SEQ);
          role.setSortCode(seq);
        }
      }

      // Manage true gives ALL. False or absent gives NONE, so an update that omits manage resets
      // the role to NONE.
      if (dataMap.containsKey("manage")) {
        boolean manage = (boolean) dataMap.get("manage");
        role.setAppManageType(manage ? AppManageTypeEnum.ALL : AppManageTypeEnum.NONE);
      } else {
        role.setAppManageType(AppManageTypeEnum.NONE);
      }
      // Create false is rejected while manage is NONE. Create true sets CUSTOM, and create false
      // with manage ALL leaves the app use type as it was, as does an absent create.
      if (dataMap.containsKey("create")) {
        boolean manage = (boolean) dataMap.get("create");
        if (!manage && role.getAppManageType() == AppManageTypeEnum.NONE) {
          throw new RestApiException("不合法的配置");
        } else if (manage) {
          role.setAppUseType(AppUseTypeEnum.CUSTOM);
        }
      }

      role.setRoleType(RoleTypeEnum.SYSTEM);
      // The entity permission map is replaced on every save, so an update drops earlier scopes.
      // Only NONE roles get them rebuilt by setUpScope, and ALL roles are saved with no entity
      // permissions, which the query side relies on when it skips scope decoding for ALL.
      role.setEntityNumberPermMap(new HashMap<>());
      if (role.getAppManageType().equals(AppManageTypeEnum.NONE)) {
        setUpScope(dataMap, role);
      }

      // Each user entry must carry a string id that parses as a long. Duplicates collapse in the
      // set, and an absent users key leaves an existing role's assignment untouched.
      if (dataMap.containsKey("users")) {
        List<Map<String, Object>> users = (List<Map<String, Object>>) dataMap.get("users");
        Set<Long> uids = users.stream()
          .map(u -> u.get("id"))
          .map(String.class::cast)
          .map(Long::parseLong)
          .collect(Collectors.toSet());
        role.setAssignUserIds(uids);
      }
      if (dataMap.containsKey("orgs")) {
        List<Map<String, Object>> orgs = (List<Map<String, Object>>) dataMap.get("orgs");
        Set<Long> oids = orgs.stream()
          .map(u -> u.get("id"))
          .map(String.class::cast)
          .map(Long::parseLong)
          .collect(Collectors.toSet());
        role.setAssignOrgIds(oids);
      }

      // Errors recorded on the role after saving are turned into an exception carrying the JSON of
      // the error list, so the caller gets an exception rather than an item with billStatus false.
      NoCodePermissionServiceHelper.saveRolePerm(role);
      apiSaveData.setId(role.getId());
      if (!role.getErrors().isEmpty()) {
        throw new RestApiException(JSON.toJSONString(role.getErrors()));
      }
      apiSaveData.setBillStatus(true);
      results.add(apiSaveData);
      return results;
    }

    /**
     * Builds two entity permissions, one for users and one for orgs. Each has a custom data rule
     * whose no-code rule is a JSON array holding one condition on field "id" with compareType
     * "1501", and each grants the view item. For example, userScope [{id:"100"},{id:"200"}] gives
     * a value list of [{fieldValue:"100"},{fieldValue:"200"}].
     */
    private void setUpScope(Map<String, Object> dataMap, RolePerm role) {
      EntityPerm perm1 = EntityPerm.createUserEntityInstance();
      EntityPerm perm2 = EntityPerm.createOrgEntityInstance();
      Map<String, EntityPerm> map = role.getEntityNumberPermMap();

      DataRule dataRule1 = new DataRule();
      dataRule1.setType(DataRuleTypeEnum.CUSTOM);

      // A missing scope yields an empty list, and the rule is still written with an empty value.
      // Ids go through toString, so both numeric and string ids are accepted.
      List<Map<String, Object>> users = (List<Map<String, Object>>) dataMap.getOrDefault("userScope", new ArrayList<>());
      List<Map<String, String>> collect1 = users.stream()
        .map(u -> u.get("id"))
        .map(Object::toString)
        .map(i -> Maps.of("fieldValue", i))
        .collect(Collectors.toList());

      JSONObject object1 = new JSONObject();
      object1.put("fieldName", "id");
      object1.put("compareType", "1501");
      object1.put("value", collect1);
      JSONArray array1 = new JSONArray();
      array1.add(object1);
      dataRule1.setNoCodeRule(array1.toJSONString());

      perm1.setDataRule(dataRule1);
      // Permissions are keyed by entity number, and the query side tells org scope from user scope
      // by comparing that number.
      map.put(perm1.getEntityNumber(), perm1);

      Map<String, PermItem> permItemMap1 = perm1.getPermItemMap();
      permItemMap1.put(FuncPermItemEnum.view.getId(), new PermItem(FuncPermItemEnum.view.getId()));

      DataRule dataRule2 = new DataRule();
      dataRule2.setType(DataRuleTypeEnum.CUSTOM);

      List<Map<String, Object>> orgs = (List<Map<String, Object>>) dataMap.getOrDefault("orgScope", new ArrayList<>());
      List<Map<String, String>> collect2 = orgs.stream()
        .map(u -> u.get("id"))
        .map(Object::toString)
        .map(o -> Maps.of("fieldValue", o))
        .collect(Collectors.toList());
      JSONObject object2 = new JSONObject();
      object2.put("fieldName", "id");
      object2.put("compareType", "1501");
      object2.put("value", collect2);
      JSONArray array2 = new JSONArray();
      array2.add(object2);
      dataRule2.setNoCodeRule(array2.toJSONString());

      perm2.setDataRule(dataRule2);
      map.put(perm2.getEntityNumber(), perm2);

      Map<String, PermItem> permItemMap2 = perm2.getPermItemMap();
      permItemMap2.put(FuncPermItemEnum.view.getId(), new PermItem(FuncPermItemEnum.view.getId()));
    }

    /**
     * Copying needs a source id. It takes the source role's plain name, appends "-复制", combines
     * the result with a new generated id, and lets the helper copy the permissions under that
     * name. Errors are joined with commas and thrown, and the returned item has billStatus true
     * but no id.
     */
    private static void copyRole(Map<String, Object> dataMap, RestApiSaveItemData apiSaveData) {
      String id = (String) dataMap.get(PROP_ID);
      if (StringUtils.isEmpty(id)) {
        throw new RestApiException("复制时角色id不可为空");
      }
      Role old = NoCodePermissionServiceHelper.getRole(id);
      String name = NoCodePermHelper.getRoleName(old.getName());
      name = name + "-复制";
      name = NoCodePermHelper.setRoleName(name, ID.genStringId());
      RolePerm rolePerm = NoCodePermissionServiceHelper.copyRolePerm(id, name);
      if (!rolePerm.getErrors().isEmpty()) {
        throw new RestApiException(String.join(",", rolePerm.getErrors()));
      }
      apiSaveData.setBillStatus(true);
    }

    /**
     * The id of each row is collected in list order and passed to updateRoleSort. A non-empty
     * returned string is treated as an error message and thrown, and an empty list does nothing.
     */
    private void reorder(List<Map<String, Object>> sourceDatas) {
      if (sourceDatas.isEmpty()) {
        return;
      }
      ArrayList<String> ids = new ArrayList<>();
      for (Map<String, Object> dataMap : sourceDatas) {
        String id = (String) dataMap.get(PROP_ID);
        ids.add(id);
      }
      String res = NoCodePermissionServiceHelper.updateRoleSort(ids);
      if (StringUtils.isNotEmpty(res)) {
        throw new RestApiException(res);
      }
    }
  }

  /**
   * Lists roles with their assignments and scopes, resolved to display data.
   */
  public static class AdminServiceQueryImpl implements QueryRestApiService {
    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
      log.debug("nocode AppServiceQueryImpl execute begin");
      long startTime = System.currentTimeMillis();

      //校验管理员权限
      NoCodePermHelper.verifyPlatManage();
      //查询参数处理
      List<Map<String, Object>> ret = new ArrayList(64);

      List<Role> roles = new ArrayList<>();
      String appid = "2HGKTA7HH43C";
      // With a roleId query parameter only that role is loaded. If it is not found, roles stays
      // empty and the result has zero rows.
      if (param.getRequest().getHttpQueryString().containsKey("roleId")) {
        String roleId = (String) param.getRequest().getHttpQueryString().get("roleId");
        RolePerm role = NoCodePermissionServiceHelper.getRolePerm(roleId);
        if (role != null) {
          roles = Collections.singletonList(role);
        }
      } else {
        roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
      }

      // Assigned user and org ids are gathered across all roles into sets, so each entity is
      // looked up once rather than once per role. Only RolePerm instances carry assignments.
      Set<Long> uids = roles.stream()
        .filter(RolePerm.class::isInstance)
        .map(r -> (RolePerm) r)
        .map(RolePerm::getAssignUserIds)
        .flatMap(Collection::stream)
        .collect(Collectors.toSet());
      Set<Long> oids = roles.stream()
        .filter(RolePerm.class::isInstance)
        .map(r -> (RolePerm) r)
        .map(RolePerm::getAssignOrgIds)
        .flatMap(Collection::stream)
        .collect(Collectors.toSet());
      Map<Long, Pair<String, String>> userInfos = getInfos(uids, "bos_user");
      Map<Long, Pair<String, String>> orgInfos = getInfos(oids, "bos_org");

      // Roles are sorted in ascending sort code, and List.sort is stable, so ties keep their
      // loaded order.
      roles.sort(Comparator.comparingInt(Role::getSortCode));
      for (Role r : roles) {
        // A LinkedHashMap keeps output keys in insertion order: id, name, desc and seq first, then
        // orgs, users and scopes, then manage and create.
        Map<String, Object> role = new LinkedHashMap<>();
        ret.add(role);
        role.put(PROP_ID, r.getId());
        role.put(PROP_NAME, NoCodePermHelper.getRoleName(r.getName()));
        role.put(PROP_DESC, r.getDescription());
        role.put(PROP_SEQ, r.getSortCode());

        if (r instanceof RolePerm) {
          RolePerm _role = (RolePerm) r;

          // The orgs list is created on the first assigned id even when no lookup data exists for
          // it. A role whose assigned ids are all unknown therefore shows an empty list, while a
          // role with no assigned ids has no orgs key. Unknown ids are skipped.
          for (Long orgId : _role.getAssignOrgIds()) {
            List<Map<String, Object>> orgs = (List<Map<String, Object>>) role.computeIfAbsent("orgs", s -> new ArrayList<>());
            HashMap map = new HashMap<>();
            if (orgInfos.containsKey(orgId)) {
              orgs.add(map);
              map.put("id", orgId);
              map.put("name", orgInfos.get(orgId).getKey());
              map.put("number", orgInfos.get(orgId).getValue());
            }
          }
          for (Long userId : _role.getAssignUserIds()) {
            List<Map<String, Object>> users = (List<Map<String, Object>>) role.computeIfAbsent("users", s -> new ArrayList<>());
            HashMap map = new HashMap<>();
            if (userInfos.containsKey(userId)) {
              users.add(map);
              map.put("id", userId);
              map.put("name", userInfos.get(userId).getKey());
              map.put("number", userInfos.get(userId).getValue());
            }
          }

          Map<String, EntityPerm> entityPermMap = _role.getEntityNumberPermMap();
          // Scopes are decoded only for roles that are not ALL, which matches save writing them
          // only for NONE. Each permission's first condition supplies the id list, and every
          // fieldValue must parse as a long.
          if (_role.getAppManageType() != AppManageTypeEnum.ALL) {
            for (Map.Entry<String, EntityPerm> entry : entityPermMap.entrySet()) {
              EntityPerm perm = entry.getValue();
              String rule = perm.getDataRule().getNoCodeRule();
              JSONArray array = JSONArray.parseArray(rule);
              JSONArray value = array.getJSONObject(0).getJSONArray("value");
              ArrayList<Long> ids = new ArrayList<>();
              for (int i = 0; i < value.size(); i++) {
                JSONObject json = value.getJSONObject(i);
                String id = json.getString("fieldValue");
                ids.add(Long.parseLong(id));
              }
              Map<Long, Pair<String, String>> info;
              String key;
              // A permission whose entity number equals the org instance's number is returned
              // under orgScope, and any other permission under userScope. Each permission does its
              // own lookup.
              if (perm.getEntityNumber().equals(EntityPerm.createOrgEntityInstance().getEntityNumber())) {
                info = getInfos(ids, "bos_org");
                key = "orgScope";
              } else {
                info = getInfos(ids, "bos_user");
                key = "userScope";
              }
              for (Long id : ids) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) role.computeIfAbsent(key, s -> new ArrayList<>());
                HashMap map = new HashMap<>();
                if (info.containsKey(id)) {
                  list.add(map);
                  map.put("id", id);
                  map.put("name", info.get(id).getKey());
                  map.put("number", info.get(id).getValue());
                }
              }
            }
          }
        }
        // Manage and create are derived back from the enums, mirroring the save inputs.
        role.put("manage", r.getAppManageType() == AppManageTypeEnum.ALL);
        role.put("create", r.getAppUseType() == AppUseTypeEnum.CUSTOM);
      }

      RestApiQueryResult result = new RestApiQueryResult();
      result.setRows(ret);
      // The total count equals the number of roles returned, because no paging is applied.
      result.setTotalCount(roles.size());
      RestApiResponse<RestApiQueryResult> response = new RestApiResponse();
      response.setData(result);

      log.debug("nocode AppServiceQueryImpl execute end");
      long endTime = System.currentTimeMillis();
      return RestApiServiceData.ofTrue(response, startTime, endTime);
    }

    @NotNull
    private static Map<Long, Pair<String, String>> getInfos(Collection<Long> uids, String entity) {
      Map<Long, Pair<String, String>> ret = new HashMap<>();
      if (!uids.isEmpty()) {
        QFilter[] filters = new QFilter[]{
          new QFilter(PROP_ID, "in", uids)
        };
        String select = String.join(",", PROP_NUMBER, PROP_NAME);
        Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache(entity, select, filters);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjects.entrySet()) {
          String name = entry.getValue().getString(PROP_NAME);
          String number = entry.getValue().getString(PROP_NUMBER);
          ret.put((Long) entry.getKey(), new Pair<>(name, number));
        }
      }
      return ret;
    }
  }

  public static class AdminDeleteServiceImpl implements DeleteRestApiService {
    @Override
    public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
      long start = System.currentTimeMillis();

      NoCodePermHelper.verifyPlatManage();

      Map<String, Object> data = (Map<String, Object>) param.getRequest().getData();
      // The ids come from the "data" list in the request, and only the first entry's id is used.
      // An unknown id throws before anything is deleted.
      List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("data");
      String id = (String) list.get(0).get("id");
      RolePerm role = NoCodePermissionServiceHelper.getRolePerm(id);
      if (role == null) {
        throw new RestApiException("unknown role");
      }
      NoCodePermissionServiceHelper.deleteRole(role);

      RestApiDeleteResult ret = new RestApiDeleteResult();
      RestBaseFilterItemData item = new RestBaseFilterItemData();

      // After deleteRole, errors are read from the same role object. On failure the item carries a
      // copy of the errors and no id, with counts 0 and 1; on success it carries the id, with
      // counts 1 and 0.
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
      RestApiResponse<RestApiDeleteResult> response = new RestApiResponse();
      response.setData(ret);
      // The overall success flag equals the single item's billStatus.
      return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);
    }
  }
}
