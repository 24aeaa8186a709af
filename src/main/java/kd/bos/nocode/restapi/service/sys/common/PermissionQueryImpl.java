/*
 * Answers permission queries for no-code REST paths that end in "/perm" or "/perm/...". match
 * accepts such a path, and execute reads the segment after "/perm" to pick one of three handlers:
 * a list of an app's forms, function permission flags for a form, or manage/use flags for an app.
 * Function flags are built in layers in one map: template apps get every flag, other apps get
 * stored flags plus share grants, record-level data permissions then narrow them, and a workflow
 * check can finally set all of them for the current task handler. Each handler wraps its rows in a
 * RestApiQueryResult inside a successful response with timings.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.ShareInputMode;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessModel;

/**
 * 后端应用中查询功能权限点的实现
 */
public class PermissionQueryImpl implements QueryRestApiService {

    /**
     * "/perm" must be followed by the end of the path or by a slash, so "/app/perm" and
     * "/app/perm/func" match but "/app/permx" does not.
     */
    private final static String REGEX = "/perm(/.*)?$";
    private final static Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public boolean match(String path) {
        // find scans the whole path, so any prefix before "/perm" is allowed.
        Matcher matcher = PATTERN.matcher(path);
        return matcher.find();
    }


    /**
     * 截取url中的路由
     *
     * @param param
     * @return
     */
    private String getRouter(RestApiQueryParam param) {
        String url = param.getRequest().getUrl();
        // For "/api/app/perm/func" the split gives ["/api/app", "/func"]; a URL ending in "/perm"
        // drops the trailing empty piece, leaving one element and the empty router.
        String[] split = url.split("/perm");
        if (split.length < 2) {
            return "";
        }
        // If "/perm" occurs more than once, only the text between the first and second occurrence
        // is used.
        String ret = split[1];
        // "/func" has its slash at index 0 and yields "func"; "/forms/x" yields "forms/x", which
        // execute rejects as unknown.
        if (ret.contains("/")) {
            // 如果路由中有参数，则在第一个'/'之后
            return ret.substring(ret.indexOf('/') + 1);
        }
        return ret;
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        //example: /perm/func
        String router = getRouter(param);
        RestApiServiceData<RestApiQueryResult> result;
        // An empty router (bare "/perm") is handled like "func"; any other value, including nested
        // segments, raises RestApiException.
        switch (router) {
            case "":
            case "func":
                result = getFuncPermItems(param);
                break;
            case "manage":
                result = getManagePerm(param);
                break;
            case "forms":
                result = getForms(param);
                break;
            default:
                throw new RestApiException("unknown request");
        }
        return result;
    }

    /**
     * 查询应用下所有表单，包含表单类型的菜单下的表单，以及已授权的表单
     *
     * @param param
     * @return
     */
    private RestApiServiceData<RestApiQueryResult> getForms(RestApiQueryParam param) {
        // appid is not checked here; a missing value is passed on to the menu and permission
        // lookups as null.
        String appid = param.getRequest().getHttpQueryString().get("appid");
        // 查询菜单列表，并返回有效表单类型的
        List<AppMenuInfo> menuInfos = FormMetaUtil.getValidMenusByAppId(appid);
        // Menus without a form id are dropped; each remaining menu becomes a row with formId,
        // localized name and menu type.
        List<Map<String, Object>> rows = menuInfos.stream()
                .filter(menu -> StringUtils.isNotEmpty(menu.getFormId()))
                // formId->number,menuName->name,menuType->type
                .map(menu -> Maps.of("formId", menu.getFormId(),
                        "name", menu.getName().toString(),
                        "type", menu.getMenuType()))
                .collect(Collectors.toList());
        // 授权一些其它表单
        Map<String, Set<String>> appliedAppPerm = NoCodePermissionServiceHelper.getAppliedAppPerm(Collections.singletonList(appid));
        // An app id absent from the map gives an empty set, so only menu rows are returned. Extra
        // rows carry no "type" key, and a form found both in menus and here appears twice.
        Set<String> formids = appliedAppPerm.getOrDefault(appid, Collections.emptySet());
        for (String formid : formids) {
            // formId->number,menuName->name
            String name = getFormName(formid);
            rows.add(Maps.of("formId", formid, "name", name));
        }
        RestApiQueryResult result = new RestApiQueryResult();
        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();
        result.setRows(rows);
        // Page number and size are echoed from the request, while the total is the full row count;
        // rows are not sliced by page.
        result.setPageNo(param.getPage_no());
        result.setPageSize(param.getPage_size());
        result.setTotalCount(rows.size());

        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.ofTrue(response, startTime, endTime);
    }

    private String getFormName(String formId) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        return dt.getDisplayName().getLocaleValue();
    }

    /**
     * 获取功能权限点
     * <p>example: /perm
     *
     * @return RestApiServiceData<RestApiQueryResult>
     */
    private RestApiServiceData<RestApiQueryResult> getFuncPermItems(RestApiQueryParam param) {
        long startTime = System.currentTimeMillis();
        String formId = param.getRequest().getHttpQueryString().get("formid");
        String appId = param.getRequest().getHttpQueryString().get("appid");
        String pkid = param.getRequest().getHttpQueryString().get("pkid");
        // formid and appid are required, while pkid is optional and only enables the record-level
        // check below.
        if (StringUtils.isEmpty(formId) || StringUtils.isEmpty(appId)) {
            throw new RestApiException("应用id或表单id不能为空");
        }
        HashMap<String, Object> ret = new HashMap<>();
        // 先判断是否分享表单，如果是的话，就跳过仅查询分享表单中的权限
        boolean share = NoCodePermHelper.isShare(appId, formId, param.getShareId());
        // Template apps get every FuncPermItemEnum number set to true and skip the stored and
        // share logic.
        if (NoCodeTemplateUtil.queryTemplateAppIds().contains(appId)) {
            for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
                ret.put(item.getNumber(), true);
            }
        } else {
            // The helper fills ret with the stored flags for the form, keyed by item number.
            NoCodePermHelper.queryFuncPermItems(formId, ret);
            // 如果开启了新增分享，再给新增、查看权限；编辑功能权限根据分享的配置进行赋值
            if (share) {
                if (NoCodePermHelper.isViewShare(param.getShareId())) {
                    ret.put(FuncPermItemEnum.view.getNumber(), true);
                }
                if (NoCodePermHelper.isAddShare(param.getShareId())) {
                    // add_fixed marks input granted only by the share: if stored input is missing
                    // or false, add_fixed becomes true before input is forced to true.
                    if (!(boolean) ret.getOrDefault(FuncPermItemEnum.input.getNumber(), false)) {
                        ret.put("add_fixed", true);
                    }
                    ret.put(FuncPermItemEnum.input.getNumber(), true);
                    ret.put(FuncPermItemEnum.view.getNumber(), true);
                    // Only the INPUT_EDIT mode also grants edit; other modes leave edit as stored.
                    ShareInputMode mode = NoCodePermHelper.getAddShareMode(param.getShareId());
                    if (mode == ShareInputMode.INPUT_EDIT) {
                        ret.put(FuncPermItemEnum.edit.getNumber(), true);
                    }
                }
            }
        }

        // 查看数据的权限
        if (StringUtils.isNotEmpty(pkid) && !share) {//非空又非填写表单
            // Long.parseLong throws NumberFormatException for a non-numeric pkid; the returned map
            // is keyed by item id, not item number.
            Map<String, Boolean> perms = NoCodePermHelper.checkAllDataPermInNoCode(formId, Long.parseLong(pkid));

            // A missing key counts as denied.
            boolean view = perms.getOrDefault(FuncPermItemEnum.view.getId(), false);
            //不可查看，所有操作都不可进行
            if (!view) {
                // Without view on the record, every flag is set to false, overriding template and
                // stored grants.
                for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
                    ret.put(item.getNumber(), false);
                }
            } else {//可查看，查看以附加权限为准（编辑、删除）
                // With view, edit and delete can only be cleared here, never granted; other flags
                // keep their values.
                if (!perms.getOrDefault(FuncPermItemEnum.edit.getId(), false)) {
                    ret.put(FuncPermItemEnum.edit.getNumber(), false);
                }
                if (!perms.getOrDefault(FuncPermItemEnum.delete.getId(), false)) {
                    ret.put(FuncPermItemEnum.delete.getNumber(), false);
                }
            }
        }
        //查看工作流是否当前在处理人
        passWf(param, ret);

        long endTime = System.currentTimeMillis();
        return RestApiServiceData.ofTrue(getQueryResponse(ret), startTime, endTime);
    }

    /**
     * Called last so its grants override the record-level denials: when both userTaskActivityId
     * and procInstId are given and the current user is listed as a person on the matching
     * user-input node of a process bound to the requested form, every flag becomes true; otherwise
     * ret is left unchanged.
     */
    private void passWf(RestApiQueryParam param, HashMap<String, Object> ret) {
        String userTaskActivityId = param.getRequest().getHttpQueryString().get("userTaskActivityId");
        String procInstId = param.getRequest().getHttpQueryString().get("procInstId");
        //有节点和流程实例id
        if (StringUtils.isNotEmpty(userTaskActivityId) && StringUtils.isNotEmpty(procInstId)) {
            NoCodeWfNodeUserInput node = getUserTaskActivityNode(userTaskActivityId, procInstId);
            String formId = param.getRequest().getHttpQueryString().get("formid");
            // The definition is loaded again here so its entity id can be compared with the
            // requested formid.
            ProcessDefinitionInfo procDefInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoByProcInstId(Long.parseLong(procInstId));
            //流程必须属于当前请求的表单
            if (node != null && formId != null && formId.equals(procDefInfo.getEntityId())) {
                //当前用户
                long uid = RequestContext.get().getCurrUserId();
                // User ids are compared as decimal strings against the node's person list.
                String user = String.valueOf(uid);
                // The loop does not stop at a match; repeat matches only rewrite the same true
                // values.
                for (String person : node.getInputUser().getPerson()) {
                    //待办节点处理人
                    if (person.equals(user)) {
                        for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
                            ret.put(item.getNumber(), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取管理权限和使用权限点
     * <p>example: /perm/manage
     *
     * @return RestApiServiceData<RestApiQueryResult>
     */
    private RestApiServiceData<RestApiQueryResult> getManagePerm(RestApiQueryParam param) {
        long startTime = System.currentTimeMillis();
        String appId = param.getRequest().getHttpQueryString().get("appid");
        if (StringUtils.isEmpty(appId)) {
            throw new RestApiException("应用id不能为空");
        }
        HashMap<String, Object> ret = new HashMap<>();
        // Template apps always report manage false and use true, regardless of the user.
        if (NoCodeTemplateUtil.queryTemplateAppIds().contains(appId)) {
            ret.put("manage", false);
            ret.put("use", true);
        } else {
            // For other apps the helper fills the manage/use entries into ret.
            NoCodePermHelper.queryManagePerm(appId, ret);
        }
        long endTime = System.currentTimeMillis();
        return RestApiServiceData.ofTrue(getQueryResponse(ret), startTime, endTime);
    }

    /**
     * The single result map becomes the only row; no paging fields or total count are set.
     */
    private RestApiResponse<RestApiQueryResult> getQueryResponse(Map<String, Object> resultMap) {
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        RestApiQueryResult result = new RestApiQueryResult();
        response.setData(result);
        result.setRows(Lists.newArrayList(resultMap));
        return response;
    }


    /**
     * 根据节点id和流程实例id获取流程中的用户填写节点
     **/
    private NoCodeWfNodeUserInput getUserTaskActivityNode(String userTaskActivityId, String procInstId) {
        // passWf already requires a non-empty procInstId; a blank one here raises KDBizException.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(procInstId)) {
            throw new KDBizException("need procInstId param");
        }
        long lProcInstId = Long.parseLong(procInstId);
        ProcessModel procModel = new ProcessModel();
        // The model gets the entity id, the app id resolved from that form and the definition
        // JSON, but only the JSON is read below.
        ProcessDefinitionInfo procDefInfo = NoCodeWorkflowServiceHelper.getProcessDefinitionInfoByProcInstId(lProcInstId);
        String entityId = procDefInfo.getEntityId();
        procModel.setEntityId(entityId);
        String appIdByFormId = MetadataDao.getAppIdByFormId(entityId);
        procModel.setAppId(appIdByFormId);
        procModel.setData(procDefInfo.getData());
        // A definition without model data cannot be parsed, so the error names the definition id.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(procModel.getData())) {
            throw new KDBizException("获取流程定义模型失败：" + procDefInfo.getId());
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> loadModel = SerializationUtils.fromJsonString(procModel.getData(), Map.class);
        NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(loadModel, null);
        // The first user-input node whose id matches case-insensitively is returned; null when
        // none matches, which makes passWf skip the grant.
        NoCodeWfNodeUserInput node = noCodeWfMetaData.getNodes().stream()
                .filter(NoCodeWfNodeUserInput.class::isInstance)
                .map(NoCodeWfNodeUserInput.class::cast)
                .filter(u -> u.getId().equalsIgnoreCase(userTaskActivityId))
                .findFirst().orElse(null);
        return node;
    }

}
