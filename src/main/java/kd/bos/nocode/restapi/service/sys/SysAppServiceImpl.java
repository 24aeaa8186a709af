/*
 * Serves the no-code app REST endpoints: handle routes save, query and delete parameters to three
 * nested services. The save service creates blank apps, edits app info, toggles a favourite,
 * changes an app's creator, creates apps from templates and saves apps as templates. The last two
 * share cloneAnApp, which copies the app record, its forms (in parallel on a shared pool), roles,
 * optional data, menus, rules, pages and associations, deleting the partial copy when a later step
 * throws. The query service pages app lists or builds a permission-filtered app-to-form tree. The
 * delete service removes apps the caller may manage.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.DBVersion;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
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
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.constant.AppFilterEnum;
import kd.bos.nocode.restapi.constant.CardTypeEnum;
import kd.bos.nocode.restapi.service.qing.QingProxyService;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.restapi.service.sys.helper.MenuServiceHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessTemplate;

import org.apache.commons.collections4.MapUtils;

public class SysAppServiceImpl {

    /**
     * Picks the service by the runtime class of param and builds a new service instance for every
     * call. The unchecked cast to RestApiServiceData<R> relies on the caller choosing R to match
     * the kind of param. Any other parameter type is rejected with a RestApiException.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            AppServiceSaveImpl appServiceSave = new AppServiceSaveImpl();
            return (RestApiServiceData<R>) appServiceSave.execute((RestApiSaveParam) param);
        } else if (param instanceof RestApiQueryParam) {
            AppServiceQueryImpl appServiceQuery = new AppServiceQueryImpl();
            return (RestApiServiceData<R>) appServiceQuery.execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            AppDeleteServiceImpl appServiceDelete = new AppDeleteServiceImpl();
            return (RestApiServiceData<R>) appServiceDelete.execute((RestApiDeleteParam) param);
        } else {
            throw new RestApiException("请求不支持");
        }
    }

    private static final Log log = LogFactory.getLog(SysAppServiceImpl.class);

    private static final String PROP_ID = "id";
    private static final String PROP_VISIBLE = "visible";
    private static final String FLAG_SAVEASTEMPLATE = "saveAsTemplate";
    private static final String PROP_BIZAPPID = "bizappid";
    private static final String TEMPLATE_CONFIG = "templateConfig";
    private static final String PROP_APPID = "appid";
    private static final String PROP_LABEL = "label";
    private static final String PROP_VALUE = "value";
    private static final String ENTITY_META = "entitymeta";
    private static final String FORM_META = "formmeta";
    private static final String ITEMS = "Items";
    private static final String TABLE_NAME = "TableName";
    private static final String TYPE = "_Type_";
    private static final String BILL_ENTITY_ID_EX = "BillEntityIdEx";
    private static final String BILL_ENTITY_ID = "BillEntityId";
    private static final String PROPS_DISPLAY = "PropsDisplay";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_NAME = "name";
    private static final String PROP_ICON = "icon";
    private static final String PROP_TEMPLATEID = "templateId";
    private static final String PROP_COPYDATA = "copyData";
    private static final String PROP_DESCRIPTION = "description";
    private static final String PROP_IMAGE = "image";
    private static final String PROP_DBROUTE = "dbroute";
    private static final String PROP_VERSION = "version";
    private static final String PROP_BIZCLOUD = "bizcloud";
    private static final String PROP_USERTYPE = "usertype";
    private static final String PROP_DEPLOYSTATUS = "deploystatus";
    private static final String PROP_MAINFORMTYPE = "mainformtype";
    private static final String PROP_ISV = "isv";
    private static final String PROP_CREATER = "creater";

    /**
     * Field names of the bos_devportal_shortcut entity. A favourite is stored as one row holding
     * the user, the app and a bizpage of a single space, as written and queried in
     * updateMyCollect.
     */
    private static final String SHORTCUT_USER = "user";
    private static final String SHORTCUT_BIZAPP = "bizapp";
    private static final String SHORTCUT_BIZPAGE = "bizpage";
    private static final String SHORTCUT_COLLECT = "collect";

    private static final String APP_FILTER = "app_filter";

    private static final String BIZAPP = "bizapp";
    private static final String FORM = "form";
    private static final String BIZUNIT = "bizunit";

    private static final String KEY_SUCCESS = "success";

    private static final String BOS_DEVP_METADATAUNIT = "bos_devp_metadataunit";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String BOS_NOCODE_SERVICE = "bos-nocode-service";
    /**
     * Limit for app and template names. checkParam rejects longer names, and updateAppInfo cuts
     * longer names down to exactly this length, counting the trailing ellipsis.
     */
    private static final int APP_NAME_MAX_LENGTH = 50;
    /**
     * Shared limit for the icon string and for app and template descriptions, despite its name. It
     * applies in checkParam and in the truncation done by updateAppInfo.
     */
    public static final int IMAGE_MAX_LENGTH = 500;
    private static final String PROP_TYPE = "type";
    private static final String PROP_CONFIG = "config";
    private static final String PROP_QING_CARD_ID = "qingCardId";
    private final static String T_META_MENURUNTIME = "T_META_MENURUNTIME";

    public static class AppServiceSaveImpl implements SaveRestApiService {

        /**
         * Static, so every save request shares it. cloneForms submits one task per form here, so
         * at most three form copies run at once across all requests, and further tasks wait in the
         * pool's queue.
         */
        protected static ExecutorService pool = ThreadPools.newExecutorService("NoCode-MetaData-Copy-Thread", 3);

        /**
         * Handles one save request. A creator change short-circuits everything else. Otherwise the
         * maps are validated, split into creates, edits and template saves, and processed in that
         * order. The result lists of all three are merged into one response.
         */
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> insertList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            List<Map<String, Object>> templateList = new ArrayList<>();

            // A request whose first map carries createrId is handled only as a creator change for
            // one app, and the other maps are ignored. appId, createrId and oldCreatorId must all
            // be present and numeric where parsed, or the code throws before the try. Failures
            // inside the try, including a missing manage right, become an error response rather
            // than an exception.
            if (!param.getDataList().isEmpty() && param.getDataList().get(0).containsKey("createrId")){
                Map<String, Object> map = param.getDataList().get(0);
                String appId = map.get("appId").toString();
                Long creatorId = Long.parseLong(map.get("createrId").toString());
                Long oldCreatorId = Long.parseLong(map.get("oldCreatorId").toString());
                RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
                try {
                    NoCodePermHelper.verifyManage(appId);
                    updateCreator(appId, creatorId, oldCreatorId);
                    long modelTimeCost = System.currentTimeMillis() - startTime;
                    List<RestApiSaveItemData> results = new ArrayList<>(10);
                    RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                    apiSaveData.setId(appId);
                    results.add(apiSaveData);
                    RestApiSaveResult apiSaveResult = RestApiSaveResult.of(results);
                    response.setData(apiSaveResult);
                    return RestApiServiceData.ofTrue(response, modelTimeCost);
                }catch (Exception e){
                    long modelTimeCost = System.currentTimeMillis() - startTime;
                    return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), e.getMessage(), response, modelTimeCost);
                }
            }

            // checkParam throws on an invalid map before anything is written. The permission
            // exceptions raised by batchInsert and addTemplates also propagate to the caller. They
            // are not turned into row errors, so a later group does not run once an earlier one
            // throws.
            checkParam(param);

            classifyByKey(param, insertList, updateList, templateList);

            List<RestApiSaveItemData> insertIds = batchInsert(insertList);

            List<RestApiSaveItemData> updateIds = batchUpdate(updateList);

            List<RestApiSaveItemData> templates = addTemplates(templateList);

            // batchInsert returns Collections.emptyList() when there were no creates, and that
            // list cannot be added to. A new list is built in that case. Template results are
            // reported together with the inserted items.
            if (insertIds.isEmpty()) {
                insertIds = new ArrayList<>(templates);
            } else {
                insertIds.addAll(templates);
            }

            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(insertIds, updateIds);

            long modelTimeCost = System.currentTimeMillis() - startTime;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);

            // The response is a success only when every item's billStatus is true. Otherwise the
            // row messages of the failed items are joined with a full-width semicolon. For
            // example, two failed items with messages A and B give 'A；B'.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            } else {
                String errorMessage = apiSaveResult.getResult().stream()
                        .filter(this::isBillStatusFalse)
                        .map(this::getErrorString)
                        .collect(Collectors.joining("；"));
                return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(),
                        errorMessage, response, modelTimeCost);
            }
        }

        /**
         * Returns at once when the two ids are equal. The admin role is moved before the creator
         * column is updated. A failure of that SQL update is only logged at debug level, so the
         * role change stays in place. The app metadata cache is still cleared afterwards.
         */
        private void updateCreator(String appId, Long creatorId, Long oldCreatorId){
            if (creatorId.equals(oldCreatorId)){
                return;
            }
            // 更换应用管理员角色
            NoCodePermHelper.changeAdminRole(appId, creatorId, oldCreatorId);
            // 修改应用的创建人
            try {
                String sql = "update t_meta_bizapp set fcreater = ? where fid = ?";
                DB.execute(DBRoute.meta, sql, new Object[]{creatorId, appId});
            } catch (Exception e){
                log.debug("修改创建人失败:" + e.getMessage());
            }
            // 刷新应用缓存
            AppMetaServiceHelper.cleanAppMetaCache(appId);
        }

        /**
         * Appends the row messages of every error with no separator between errors, while messages
         * inside one error are joined by commas. For example, errors holding {a,b} and {c} give
         * 'a,bc', with order inside a set following its iteration order.
         */
        private String getErrorString(final RestApiSaveItemData restApiSaveItemData) {
            final StringBuilder sb = new StringBuilder();
            final List<RestApiSaveRowErrorData> errors = restApiSaveItemData.getErrors();
            if (!CollectionUtils.isEmpty(errors)) {
                for (final RestApiSaveRowErrorData error : errors) {
                    final Set<String> rowMsg = error.getRowMsg();
                    if (!CollectionUtils.isEmpty(rowMsg)) {
                        sb.append(String.join(",", rowMsg));
                    }
                }
            }
            return sb.toString();
        }

        private boolean isBillStatusFalse(RestApiSaveItemData restApiSaveItemData) {
            return !restApiSaveItemData.isBillStatus();
        }

        /**
         * Checks the name, icon and description lengths of ordinary app maps. Each early return
         * ends checking for the whole list, not just the current map. That happens for a favourite
         * toggle or deploy-status change (exactly id plus that key), for any map with templateId,
         * and for a template save. Maps after such a map are not validated here.
         */
        private void checkParam(RestApiSaveParam param) {
            for (Map<String, Object> dataMap : param.getDataList()) {
                if (dataMap.size() == 2 && dataMap.containsKey("id") && dataMap.containsKey(SysAppServiceImpl.SHORTCUT_COLLECT)) {
                    return;
                }
                if (dataMap.size() == 2 && dataMap.containsKey("id") && dataMap.containsKey(PROP_DEPLOYSTATUS)) {
                    return;
                }
                if (dataMap.containsKey(PROP_TEMPLATEID)) {
                    return;
                }
                // For a template save the limits apply to name and desc inside templateConfig, not
                // to the top-level fields. No icon is required in this case.
                if (dataMap.containsKey(FLAG_SAVEASTEMPLATE) && (Boolean) dataMap.get(FLAG_SAVEASTEMPLATE)) {
                    Map<String, Object> config = (Map<String, Object>) dataMap.get(TEMPLATE_CONFIG);
                    String name = (String) config.get(PROP_NAME);
                    String desc = (String) config.get("desc");
                    if (StringUtils.isBlank(name)) {
                        throw new RestApiException("模板名称不能为空");
                    }
                    if (name.length() > APP_NAME_MAX_LENGTH) {
                        throw new RestApiException(String.format("模板名称不能超过%s个字符", APP_NAME_MAX_LENGTH));
                    }
                    if (StringUtils.isNotEmpty(desc) && desc.length() > IMAGE_MAX_LENGTH) {
                        throw new RestApiException(String.format("模板描述不能超过%s个字符", IMAGE_MAX_LENGTH));
                    }
                    return;
                }
                // Ordinary create or edit: name and icon are required. The name may have up to 50
                // characters, and the icon and the optional description up to 500. A 51-character
                // name is rejected here, before updateAppInfo could shorten it.
                String name = (String) dataMap.get(PROP_NAME);
                String image = (String) dataMap.get(PROP_IMAGE);
                String description = (String) dataMap.get(PROP_DESCRIPTION);
                if (StringUtils.isBlank(name)) {
                    throw new RestApiException("应用名称不能为空");
                }
                if (name.length() > APP_NAME_MAX_LENGTH) {
                    throw new RestApiException(String.format("应用名称不能超过%s个字符", APP_NAME_MAX_LENGTH));
                }
                if (StringUtils.isBlank(image)) {
                    throw new RestApiException("应用图标不能为空");
                }
                if (image.length() > IMAGE_MAX_LENGTH) {
                    throw new RestApiException(String.format("应用图标不能超过%s个字符", IMAGE_MAX_LENGTH));
                }
                if (StringUtils.isNotEmpty(description) && description.length() > IMAGE_MAX_LENGTH) {
                    throw new RestApiException(String.format("应用描述不能超过%s个字符", IMAGE_MAX_LENGTH));
                }
            }
        }

        /**
         * A map with saveAsTemplate true goes to templateList even when it has an id. Otherwise a
         * missing or blank id means create, and any other id means edit. The request's own map
         * objects are added to the lists, so later mutations of them are visible to the caller's
         * param.
         */
        protected void classifyByKey(RestApiSaveParam param, List<Map<String, Object>> insertList, List<Map<String, Object>> updateList, List<Map<String, Object>> templateList) {
            for (Map<String, Object> dataMap : param.getDataList()) {
                String id = (String) dataMap.get(SysAppServiceImpl.PROP_ID);
                if (dataMap.containsKey(FLAG_SAVEASTEMPLATE) && (Boolean) dataMap.get(FLAG_SAVEASTEMPLATE)) {
                    templateList.add(dataMap);
                } else if (StringUtils.isBlank(id)) {
                    insertList.add(dataMap);
                } else {
                    dataMap.put(SysAppServiceImpl.PROP_ID, id);
                    updateList.add(dataMap);
                }
            }
        }

        /**
         * The create right is checked once for the whole batch. A user without it gets an
         * exception, and no row of the batch is created.
         */
        private List<RestApiSaveItemData> batchInsert(List<Map<String, Object>> insertList) {
            if (CollectionUtils.isEmpty(insertList)) {
                return Collections.emptyList();
            }
            boolean check = NoCodePermHelper.checkUserAppCreateInNoCode();
            if (!check) {
                throw new RestApiException("您没有权限创建应用");
            }
            return executeSave(insertList, true);
        }

        private List<RestApiSaveItemData> batchUpdate(List<Map<String, Object>> updateList) {
            if (CollectionUtils.isEmpty(updateList)) {
                return Collections.emptyList();
            }
            return executeSave(updateList, false);
        }

        /**
         * Handles rows one by one and turns most failures into per-row errors, so one bad row does
         * not stop the others. A row of exactly id and collect only toggles the current user's
         * favourite, and its number is set to the id. Its use-permission check runs outside the
         * try, so a failure there aborts the whole batch.
         */
        protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas, boolean isInsert) {
            List<RestApiSaveItemData> results = new ArrayList<>(sourceDatas.size());
            for (int i = 0, len = sourceDatas.size(); i < len; i++) {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                Map<String, Object> dataMap = sourceDatas.get(i);
                if (dataMap.containsKey(SHORTCUT_COLLECT) && dataMap.containsKey(PROP_ID) && dataMap.size() == 2) {
                    NoCodePermHelper.verifyUsePerm((String) dataMap.get(PROP_ID));
                    updateMyCollect(dataMap);
                    apiSaveData.setId((String) dataMap.get(PROP_ID));
                    apiSaveData.setNumber((String) dataMap.get(PROP_ID));
                    apiSaveData.setBillStatus(true);
                    results.add(apiSaveData);
                    continue;
                }

                DynamicObject app = null;
                try {
                    String name = (String) dataMap.get(PROP_NAME);
                    String templateid = (String) dataMap.get(PROP_TEMPLATEID);

                    if (isInsert) {
                        // Create from a template. The template record gives the source app id and
                        // a default icon. A template id that does not load gives a row error, and
                        // nothing is created for that row.
                        if (StringUtils.isNotEmpty(templateid)) {
                            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateid, "bos_nocode_templateconfig");
                            if (template == null) {
                                RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                                HashSet<String> msg = new HashSet<>(1);
                                msg.add(ResManager.loadKDString("读取应用模板id失败:%s", "SysAppServiceImpl_5", BOS_NOCODE_SERVICE, templateid));
                                restApiSaveRowErrorData.setRowMsg(msg);
                                apiSaveData.getErrors().add(restApiSaveRowErrorData);
                                results.add(apiSaveData);
                                continue;
                            }
                            String appid = template.getString("appid");
                            String icon = template.getString(PROP_ICON);
                            // copyData must be a Boolean when present. When the key is missing,
                            // the clone copies structure only and no business rows.
                            boolean copyData = (boolean) dataMap.getOrDefault(PROP_COPYDATA, false);
                            // 1.拷贝应用
                            CloneResult result = cloneAnApp(appid, dataMap, copyData, icon, false);
                            app = result.clone;
                            Map<String, String> refMap = result.refMap;
                            // 2.拷贝、发布流程
                            List<ProcessTemplate> templates = NoCodeWorkflowServiceHelper.getProcessTemplatesByAppId(appid);

                            if (!templates.isEmpty()) {
                                // The form and role id maps are passed so the new processes can be
                                // bound to the copied forms and roles. The returned map's values
                                // are the new process ids. Its keys are later matched against the
                                // process ids stored in the copied forms' buttons.
                                List<Long> ids = templates.stream().map(ProcessTemplate::getId).collect(Collectors.toList());
                                log.info("invoke NoCodeWorkflowServiceHelper.createProcessesByTemplates, appId={}, ids={}, refMap={}, result.roleMap={}.", app.getString("id"),
                                        ids, refMap, result.roleMap);
                                Map<Long, Long> res = NoCodeWorkflowServiceHelper.createProcessesByTemplates(app.getString("id"), ids, refMap, result.roleMap);
                                log.info("invoke NoCodeWorkflowServiceHelper.createProcessesByTemplates, res={}", res);
                                // Each new process is published separately with validation info
                                // ignored. A failure to publish is only logged and does not fail
                                // the row.
                                res.values().forEach(id -> {
                                    try {
                                        NoCodeWorkflowServiceHelper.publishProcess(id, Maps.of("ignoreValidateInfo", true));
                                    } catch (Exception e) {
                                        log.error(e);
                                    }
                                });
                                // 3.替换表单中流程联动逻辑的流程引用
                                if (!result.pSet.isEmpty()) {
                                    fixupMetaAfterProcess(result.pSet, res);
                                }
                            }
                            // cloneApp saves the copy hidden. The flag is turned on here and
                            // stored by the saveMetaOfApp call below, which writes the app again
                            // together with the request's name, description, image and deploy
                            // status.
                            app.set(PROP_VISIBLE, true);
                            // 4.更新次数
                            NoCodeTemplateUtil.addUseTimes(templateid);
                        } else {
                            // 空白创建
                            app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
                            // 数据库版本
                            String version = DBVersion.getVer();
                            app.set(PROP_VERSION, version);
                            app.set(PROP_DBROUTE, "secd");
                            DynamicObject noCodeCloud = RestApiServiceLocalCache.getNoCodeCloudObj();
                            app.set(PROP_BIZCLOUD, noCodeCloud);
                            app.set(PROP_USERTYPE, 1);
                            app.set(PROP_DEPLOYSTATUS, 2);
                            app.set(PROP_MAINFORMTYPE, 0);
                            app.set(PROP_ISV, ISVService.getISVInfo().getId());
                            String number = genAppNumber(name);
                            app.set(PROP_NUMBER, number);
                            app.set(PROP_ID, number);
                        }
                    } else {
                        // 编辑
                        NoCodePermHelper.verifyManage((String) dataMap.get(PROP_ID));
                        app = BusinessDataServiceHelper.loadSingle(dataMap.get(PROP_ID), "bos_devportal_bizapp");
                    }
                    // 修改应用的基本信息
                    String sError = saveMetaOfApp(app, isInsert, dataMap);
                    if (StringUtils.isNotBlank(sError)) {
                        RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                        final HashSet<String> msg = new HashSet<>(1);
                        msg.add(sError);
                        restApiSaveRowErrorData.setRowMsg(msg);
                        apiSaveData.getErrors().add(restApiSaveRowErrorData);
                    }
                    if (isInsert){
                        // 新建应用管理员
                        NoCodePermHelper.genAdminRole(app.getString("id"));
                    }
                    apiSaveData.setId(app.getString(PROP_ID));
                    apiSaveData.setNumber(app.getString(PROP_NUMBER));
                    // billStatus is set to true only when no error was recorded. Otherwise it
                    // keeps the item's initial value and counts as a failure in execute.
                    if (apiSaveData.getErrors().isEmpty()) {
                        apiSaveData.setBillStatus(true);
                    }
                } catch (Exception e) {
                    // Undo for creates: once an app object exists, it is deleted so a failed
                    // create leaves no partial app. A failure of that delete is only logged.
                    // Nothing is undone for edits.
                    if (isInsert && app != null) {
                        try {
                            AppServiceHelper.deleteApp(app.getString(PROP_ID));
                        } catch (Exception ex) {
                            log.error(ex.getMessage(), ex);
                        }
                    }
                    log.error(e.getMessage(), e);
                    apiSaveData.addError(e);
                    apiSaveData.setBillStatus(false);
                }
                results.add(apiSaveData);
            }
            return results;
        }

        /**
         * Copies only non-blank fields from the request, running cleanXSSParam on name and
         * description first. Overlong values are cut to fit. For example, a 60-character name
         * becomes its first 47 characters plus '...', which is 50 in all. A 600-character
         * description becomes 497 characters plus '...'.
         */
        private void updateAppInfo(DynamicObject app, Map<String, Object> dataMap) {
            String name = (String) dataMap.get(PROP_NAME);
            if (StringUtils.isNotBlank(name)) {
                String propName = StringUtil.cleanXSSParam(name);
                app.set(PROP_NAME, new LocaleString(propName.length() > APP_NAME_MAX_LENGTH ? propName.substring(0, APP_NAME_MAX_LENGTH - 3) + "..." : propName));
            }
            String description = (String) dataMap.get(PROP_DESCRIPTION);
            if (StringUtils.isNotBlank(description)) {
                String propDesc = StringUtil.cleanXSSParam(description);
                app.set(PROP_DESCRIPTION, new LocaleString(propDesc.length() > IMAGE_MAX_LENGTH ? propDesc.substring(0, IMAGE_MAX_LENGTH - 3) + "..." : propDesc));
            } else if (dataMap.containsKey(PROP_DESCRIPTION)) {
                app.set(PROP_DESCRIPTION, new LocaleString());
            }
            String imageUrl = (String) dataMap.get(PROP_IMAGE);
            if (StringUtils.isNotBlank(imageUrl)) {
                app.set(PROP_IMAGE, imageUrl);
            }
            // deploystatus must arrive as a String here, since the value is cast before use.
            String deployStatus = (String) dataMap.get(PROP_DEPLOYSTATUS);
            if (StringUtils.isNotBlank(deployStatus)) {
                app.set(PROP_DEPLOYSTATUS, deployStatus);
            }
        }

        /**
         * Rewrites process references in the designer metadata of each form in set, using pRef
         * from source process id to new process id. TriggerProcess holds a plain id, so '1001'
         * with pRef {1001=2002} becomes '2002'. TriggerProcessAfterInput holds JSON whose value
         * field is replaced in the same way. Ids missing from pRef are kept. Each form is saved
         * again with template set to true.
         */
        private void fixupMetaAfterProcess(Set<String> set, Map<Long, Long> pRef) {
            NoCodeDesignerData designerData = new NoCodeDesignerData();
            String local = RequestContext.get().getLang().toString();
            for (String formId : set) {
                Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(formId, local);
                Map<String, Object> fm = (Map<String, Object>) metadata.get(FORM_META);
                List<Map<String, Object>> formItems = (List<Map<String, Object>>) fm.get(ITEMS);
                for (Map<String, Object> formItem : formItems) {
                    if (formItem.containsKey(TYPE) && formItem.get(TYPE).equals("NoCodeBizButtonAp")) {
                        if (formItem.containsKey("TriggerProcess")) {
                            String triggerProcess = (String) formItem.get("TriggerProcess");
                            if (StringUtils.isNotEmpty(triggerProcess)) {
                                // Long.parseLong throws on a non-numeric value. Such an exception
                                // fails the surrounding create or template save.
                                Long newProcess = pRef.get(Long.parseLong(triggerProcess));
                                if (newProcess != null) {
                                    formItem.put("TriggerProcess", newProcess.toString());
                                }
                            }
                        }
                        if (formItem.containsKey("TriggerProcessAfterInput")) {
                            String triggerProcess = (String) formItem.get("TriggerProcessAfterInput");
                            if (StringUtils.isNotEmpty(triggerProcess)) {
                                JSONObject json = JSONObject.parseObject(triggerProcess);
                                Long value = json.getLong("value");
                                if (value != null && pRef.containsKey(value)) {
                                    json.put("value", pRef.get(value).toString());
                                    formItem.put("TriggerProcessAfterInput", json.toJSONString());
                                }
                            }
                        }
                    }
                }
                metadata.put("template", true);
                designerData.save(metadata);
            }
        }

        /**
         * Favouriting inserts one shortcut row for the current user and app with bizpage set to a
         * single space. It skips the insert when that exact row already exists, so repeating the
         * call adds nothing. Unfavouriting deletes every shortcut row of this user and app,
         * whatever its bizpage. collect must be a Boolean, or the cast and unboxing fail.
         */
        private void updateMyCollect(Map<String, Object> dataMap) {
            String id = (String) dataMap.get(PROP_ID);
            boolean isCollect = (boolean) dataMap.get(SHORTCUT_COLLECT);
            long userId = RequestContext.get().getCurrUserId();
            if (isCollect) {
                QFilter q1 = new QFilter(SHORTCUT_BIZAPP, "=", id);
                QFilter q2 = new QFilter(SHORTCUT_USER, "=", userId);
                QFilter q3 = new QFilter(SHORTCUT_BIZPAGE, "=", " ");
                QFilter[] filters = new QFilter[]{q1, q2, q3};
                boolean exists = QueryServiceHelper.exists(BOS_DEVPORTAL_SHORTCUT, filters);
                if (exists) {
                    return;
                }
                MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_SHORTCUT);
                DynamicObject dynamicObject = ORM.create().newDynamicObject(dataEntityType);
                dynamicObject.set(SHORTCUT_USER, userId);
                dynamicObject.set(SHORTCUT_BIZAPP, id);
                dynamicObject.set(SHORTCUT_BIZPAGE, " ");
                SaveServiceHelper.save(dataEntityType, new Object[]{dynamicObject});
            } else {
                QFilter userFilter = new QFilter(SHORTCUT_USER, "=", userId);
                QFilter bizPageFilter = new QFilter(SHORTCUT_BIZAPP, "=", id);
                DeleteServiceHelper.delete(BOS_DEVPORTAL_SHORTCUT, userFilter.and(bizPageFilter).toArray());
            }
        }

        /**
         * Applies the request fields, then saves. A new app is wrapped into fresh AppMetadata, and
         * an existing one is saved from the object. An empty result map counts as success.
         * Otherwise a false success flag returns the message, and null means success.
         */
        protected String saveMetaOfApp(DynamicObject appObject, boolean isInsert, Map<String, Object> dataMap) {
            updateAppInfo(appObject, dataMap);

            Map<String, Object> resultMap = null;
            if (isInsert) {
                AppMetadata appMetadata = FormMetaUtil.createNewAppMeta(appObject);
                resultMap = AppMetaServiceHelper.save(appMetadata);
            } else {
                resultMap = AppMetaServiceHelper.save(appObject);
            }
            if (resultMap.size() > 0 && !Boolean.parseBoolean(resultMap.get(KEY_SUCCESS).toString())) {
                return resultMap.get("message").toString();
            }
            return null;
        }

        /**
         * Returns a URL-friendly short id from FormMetaUtil. appName does not influence the
         * result.
         */
        protected String genAppNumber(String appName) {
            // 应用编码使用url友好的短id
            String appNumber = FormMetaUtil.genIdUrlFriendly();
            return appNumber;
        }

        /**
         * Saving as a template requires platform management rights and manage rights on the source
         * app. Only the first map of the list is processed, and exactly one item is returned. The
         * app is cloned hidden, with its data when templateConfig.copyData is true. A missing icon
         * or image in the config defaults to the clone's image before the template record is
         * written.
         */
        private List<RestApiSaveItemData> addTemplates(List<Map<String, Object>> templateList) {
            if (CollectionUtils.isEmpty(templateList)) {
                return Collections.emptyList();
            }
            boolean check = NoCodePermHelper.checkUserPlatManageInNoCode();
            if (!check) {
                throw new RestApiException("您没有权限保存应用模板");
            }
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            Map<String, Object> dataMap = templateList.get(0);
            String id = (String) dataMap.get(PROP_ID);
            NoCodePermHelper.verifyManage(id);
            if (StringUtils.isBlank(id)) {
                String info = ResManager.loadKDString("应用id必须录入", "SysAppServiceImpl_2", BOS_NOCODE_SERVICE, new Object[0]);
                throw new RestApiException(info);
            }

            Map<String, Object> config = (Map<String, Object>) dataMap.get(TEMPLATE_CONFIG);
            boolean copyData = (boolean) config.getOrDefault(PROP_COPYDATA, false);
            CloneResult result = cloneAnApp(id, dataMap, copyData, null, true);
            DynamicObject app = result.clone;
            apiSaveData.setId(app.getString(PROP_ID));
            apiSaveData.setNumber(app.getString(PROP_NUMBER));
            apiSaveData.setBillStatus(true);
            if (!config.containsKey(PROP_ICON)){
                Object image = app.get(PROP_IMAGE);
                config.put(PROP_ICON, image);
            }
            if (!config.containsKey(PROP_IMAGE)){
                Object image = app.get(PROP_IMAGE);
                config.put(PROP_IMAGE, image);
            }
            // The source app's workflow processes become templates bound to the clone, and process
            // references in its forms are rewritten. If this or the template record fails, the
            // clone is deleted and the exception is rethrown, so the caller gets no result.
            try {
                List<ProcessModel> processModels = NoCodeWorkflowServiceHelper.getAllProcesses("NoCodeFlow", id);
                if (!processModels.isEmpty()) {
                    List<Long> models = processModels.stream().map(ProcessModel::getId).collect(Collectors.toList());
                    Map<Long, Long> res = NoCodeWorkflowServiceHelper.saveProcessesAsTemplates(app.getString("id"), models, result.refMap, result.roleMap);
                    log.info(SerializationUtils.toJsonString(res));
                    if (!result.pSet.isEmpty()) {
                        fixupMetaAfterProcess(result.pSet, res);
                    }
                }

                // 模板的属性记录到表中
                insertRecord(config, id, app);
            } catch (Exception e) {
                AppServiceHelper.deleteApp(app.getPkValue().toString());
                throw e;
            }
            return Collections.singletonList(apiSaveData);
        }

        /**
         * Mutates the config map in place. appid becomes the clone's id and sourceId becomes the
         * original app id, and then the map is stored as the template record.
         */
        private void insertRecord(Map<String, Object> dataMap, String id, DynamicObject app) {
            dataMap.put(PROP_APPID, app.get(PROP_ID));
            dataMap.put("sourceId", id);
            NoCodeTemplateUtil.saveAppTemplate(dataMap);
        }

        /**
         * Copies app src in four phases and returns the new app plus the id maps. Phase one saves
         * the app record inside a transaction. Forms and roles are copied outside any transaction,
         * with the form work on pool threads. When any later phase fails, the new app is deleted
         * (delete errors are only logged) and the original exception is rethrown.
         */
        private CloneResult cloneAnApp(String src, Map<String, Object> dataMap, boolean copyData, String icon, boolean visible) {
            CloneResult ret = new CloneResult();
            DynamicObject clone;
            try (TXHandle handle = TX.required()) {
                try {
                    clone = cloneApp(src, dataMap, icon, visible);
                } catch (Exception e1) {
                    handle.markRollback();
                    throw e1;
                }
            }
            ret.clone = clone;
            // 表单在多个线程中并行复制，集合需线程安全
            Set<String> pSet = ConcurrentHashMap.newKeySet();
            ret.pSet = pSet;

            String newAppId = clone.getString("id");
            //1、复制表单，返回新老表单的id的映射关系
            Map<String, String> formIdRefMap;
            Map<String, String> roleMap;
            // Roles need formIdRefMap complete, so cloneRoles runs only after cloneForms has
            // returned.
            try {
                formIdRefMap = cloneForms(src, clone, pSet);
                //2、复制用户角色，返回新老角色的映射关系
                roleMap = cloneRoles(src, newAppId, formIdRefMap);
            } catch (Exception e1) {
                try {
                    AppServiceHelper.deleteApp(newAppId);
                } catch (Exception ex) {
                    log.error(ex);
                }
                throw e1;
            }
            ret.refMap = formIdRefMap;
            ret.roleMap = roleMap;

            //3、复制数据、菜单
            Set<String> pages = new HashSet<>();
            // cloneMenu fills pages with the form ids of custom menus, and clonePages reads it in
            // the next phase. Copied data, menus and unit links share one transaction, and rules,
            // pages and associations share another.
            try (TXHandle handle = TX.required()) {
                try {
                    if (copyData) {
                        cloneData(formIdRefMap);
                    }
                    cloneMenu(src, clone, formIdRefMap, pages);
                    cloneRefData(clone, formIdRefMap);
                } catch (Exception e2) {
                    handle.markRollback();
                    handle.close();
                    try {
                        AppServiceHelper.deleteApp(newAppId);
                    } catch (Exception ex) {
                        log.error(ex);
                    }
                    throw e2;
                }
            }

            //4、复制相关数据
            try (TXHandle handle = TX.required()) {
                try {
                    RuleServiceHelper.cloneRules(formIdRefMap);
                    clonePages(pages, formIdRefMap, newAppId, src);
                    cloneAssociations(formIdRefMap);
                } catch (Exception e3) {
                    handle.markRollback();
                    handle.close();
                    try {
                        AppServiceHelper.deleteApp(newAppId);
                    } catch (Exception ex) {
                        log.error(ex);
                    }
                    throw e3;
                }
            }

            return ret;
        }

        /**
         * Copies the associations whose first form belongs to the source app. Both first and
         * second form ids are remapped through formIdRefMap, while the field-key columns are
         * copied unchanged. Nothing is saved when none are found.
         */
        private void cloneAssociations(Map<String, String> formIdRefMap) {
            Set<String> fids = formIdRefMap.keySet();
            QFilter f = new QFilter("first_formid", "in", fids);
            String selects = "id,first_formid,first_form_ref_fieldkey,second_formid,second_form_ref_fieldkey";
            DynamicObject[] load = BusinessDataServiceHelper.load("bos_nocode_association", selects, new QFilter[]{f});
            Set<DynamicObject> collect = Arrays.stream(load).map(d -> (DynamicObject) OrmUtils.clone(d, false, true))
                    .peek(d -> d.set("first_formid", formIdRefMap.get(d.getString("first_formid"))))
                    .peek(d -> d.set("second_formid", formIdRefMap.get(d.getString("second_formid"))))
                    .collect(Collectors.toSet());
            if (!collect.isEmpty()) {
                SaveServiceHelper.save(collect.toArray(new DynamicObject[0]));
            }
        }

        /**
         * For each custom page id collected from the menus, copies its card containers and the
         * cards they hold. Each existing card gets a new long id, recorded in cardMap as old to
         * new. Card ids that no longer exist are skipped. Statistics cards get new analysis cards
         * before saving. Containers are then reloaded one by one, copied and pointed at the new
         * page id and the new card id.
         */
        private void clonePages(Set<String> pages, Map<String, String> formIdRefMap, String newAppId, String oldAppId) {
            // 自定义页面id
            if (!pages.isEmpty()) {
                Set<Long> forms = pages.stream().map(Long::parseLong).collect(Collectors.toSet());
                QFilter filter = new QFilter("pageid", "in", forms);
                DynamicObject[] containers = BusinessDataServiceHelper.load("bos_nocode_cardcontainer",
                        "id,cardid,pageid", new QFilter[]{filter});
                Set<String> cardIds = Arrays.stream(containers)
                        .map(dy -> dy.getString("cardid"))
                        .collect(Collectors.toSet());
                if (!cardIds.isEmpty()) {
                    HashMap<String, String> cardMap = new HashMap<>();
                    List<DynamicObject> cards = new ArrayList<>(8);
                    for (String cardId : cardIds) {
                        boolean exists = QueryServiceHelper.exists("bos_nocode_card", Long.parseLong(cardId));
                        if (!exists) {
                            continue;
                        }
                        DynamicObject dy = BusinessDataServiceHelper.loadSingle(Long.parseLong(cardId), "bos_nocode_card");
                        DynamicObject clone = (DynamicObject) OrmUtils.clone(dy, false, true);
                        long id = ID.genLongId();
                        cardMap.put(cardId, String.valueOf(id));
                        clone.set("id", id);
                        cards.add(clone);
                    }
                    // 筛选统计类卡片
                    List<DynamicObject> qingCards = cards.stream().filter(this::isQingCard).collect(Collectors.toList());
                    replaceQingCardInfo(qingCards, formIdRefMap, newAppId, oldAppId);
                    SaveServiceHelper.save(cards.toArray(new DynamicObject[0]));

                    List<DynamicObject> list = new ArrayList<>(8);
                    for (DynamicObject dy : containers) {
                        Object pk = dy.getPkValue();
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, "bos_nocode_cardcontainer");
                        DynamicObject clone = (DynamicObject) OrmUtils.clone(dynamicObject, false, true);
                        String pageid = dynamicObject.getString("pageid");
                        clone.set("pageid", formIdRefMap.get(pageid));
                        String cardid = clone.getString("cardid");
                        clone.set("cardid", cardMap.get(cardid));
                        list.add(clone);
                    }
                    SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                }
            }
        }

        /**
         * 替换卡片中的轻分析卡片信息
         * 1) 应用id替换为新复制应用id
         * 2) 表单id替换为新复制表单id
         * 3) 轻分析卡片id重新复制一份，替换原有的轻分析卡片id
         *
         * @param qingCards    卡片中的轻分析卡片信息
         * @param formIdRefMap 原表单id -> 复制之后表单id映射关系
         * @param newAppId     新应用id
         * @param oldAppId     旧应用id
         */
        private void replaceQingCardInfo(List<DynamicObject> qingCards, Map<String, String> formIdRefMap, String newAppId, String oldAppId) {
            // cardInfos maps each analysis card id to the app and form it should be copied into.
            // One proxy call creates all the copies and returns old to new ids. A card whose form
            // was not copied keeps its old form id. A card that belonged to another app keeps that
            // app.
            Map<String, Map<String, String>> cardInfos = new HashMap<>(qingCards.size());
            for (DynamicObject qingCard : qingCards) {
                String cardAppId = qingCard.getString("app_id");
                String oldFormId = qingCard.getString("form_id");
                String newFormId = formIdRefMap.get(oldFormId);
                if (StringUtils.isBlank(newFormId)) {
                    newFormId = oldFormId;
                }
                if (Objects.equals(cardAppId, oldAppId)) {
                    qingCard.set("app", newAppId);
                    qingCard.set("app_id", newAppId);
                }
                qingCard.set("form", newFormId);
                qingCard.set("form_id", newFormId);
                String qingCardId = (String) getConfigMap(qingCard).get(PROP_QING_CARD_ID);
                Map<String, String> paramMap = new HashMap<>(4);
                paramMap.put("appId", newAppId);
                paramMap.put("formId", newFormId);
                cardInfos.put(qingCardId, paramMap);
            }
            Map<String, String> oldId2newId = QingProxyService.create().createFromExistQingCard(cardInfos);
            qingCards.forEach(dy -> {
                Map<String, Object> configMap = getConfigMap(dy);
                String qingCardId = (String) configMap.get(PROP_QING_CARD_ID);
                String newQingCardId = oldId2newId.get(qingCardId);
                // Only cards for which the proxy returned an id get their config rewritten. The
                // others keep their original qingCardId.
                if (org.apache.commons.lang3.StringUtils.isNotBlank(newQingCardId)) {
                    configMap.put(PROP_QING_CARD_ID, newQingCardId);
                    dy.set(PROP_CONFIG, SerializationUtils.toJsonString(configMap));
                }
            });
        }

        /**
         * Parses the card's JSON config. A blank config gives a new empty map, so callers must
         * write the map back through set(PROP_CONFIG, ...) for a change to be stored.
         */
        private Map<String, Object> getConfigMap(DynamicObject cardDy) {
            String config = cardDy.getString(PROP_CONFIG);
            if (org.apache.commons.lang3.StringUtils.isNotBlank(config)) {
                return SerializationUtils.fromJsonString(config, Map.class);
            }
            return com.google.common.collect.Maps.newHashMap();
        }

        /**
         * Enum.valueOf throws for a type name that is not a CardTypeEnum constant, and for null.
         * Such a card therefore aborts page copying instead of being skipped.
         */
        private boolean isQingCard(DynamicObject cardDy) {
            String type = cardDy.getString(PROP_TYPE);
            CardTypeEnum typeEnum = CardTypeEnum.valueOf(type);
            return typeEnum == CardTypeEnum.STATISTICS;
        }

        /**
         * For each role of src, loads its permissions and clears the id before saving, so the id
         * read afterwards is the new role's. All assigned users and orgs are dropped, and system
         * roles get the current user. Entity permissions are re-keyed from source to copied form
         * ids, and forms missing from formIdRefMap lose theirs. Returns old role id to new role
         * id; a role with save errors throws after its mapping was stored.
         */
        private Map<String, String> cloneRoles(String src, String clone, Map<String, String> formIdRefMap) {
            HashMap<String, String> ret = new HashMap<>();
            List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(src);
            for (Role r : roles) {
                String id = r.getId();
                RolePerm role = NoCodePermissionServiceHelper.getRolePerm(id);
                role.setId(null);
                role.setAppId(clone);
                role.getAssignUserIds().clear();
                // 管理员默认添加成员
                if (role.isSystem()) {
                    role.getAssignUserIds().add(RequestContext.get().getCurrUserId());
                }
                role.getAssignOrgIds().clear();
                Map<String, EntityPerm> map = role.getEntityNumberPermMap();
                role.setEntityNumberPermMap(new HashMap<>());
                for (Map.Entry<String, EntityPerm> entry : map.entrySet()) {
                    String srcFormId = entry.getKey();
                    if (formIdRefMap.containsKey(srcFormId)) {
                        String refFormId = formIdRefMap.get(srcFormId);
                        EntityPerm entityPerm = entry.getValue();
                        entityPerm.setEntityId(refFormId);
                        entityPerm.setEntityNumber(refFormId);
                        role.getEntityNumberPermMap().put(refFormId, entityPerm);
                    }
                }
                // 多单公共显示添加
                if (map.containsKey("perm_nocode_publicentity")) {
                    role.getEntityNumberPermMap().put("perm_nocode_publicentity", map.get("perm_nocode_publicentity"));
                }
                NoCodePermissionServiceHelper.saveRolePerm(role);
                ret.put(id, role.getId());
                if (!role.getErrors().isEmpty()) {
                    throw new RestApiException(String.join(",", role.getErrors()));
                }
            }
            return ret;
        }

        /**
         * Links every copied form to the clone app and its first function packet, with one unit
         * relation row per form. The app metadata needs at least one function packet, or get(0)
         * throws.
         */
        private void cloneRefData(DynamicObject clone, Map<String, String> formIdRefMap) {
            String appid = clone.getString(PROP_ID);
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appid, false);
            AppFunctionPacketElement appFunctionPacketElement = appMetadata.getAppFunctionPackets().get(0);
            String bizUnitId = appFunctionPacketElement.getId();
            ArrayList<DynamicObject> list = new ArrayList<>();
            for (String formid : formIdRefMap.values()) {
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                dObject.set(BIZAPP, appid);
                dObject.set(BIZUNIT, bizUnitId);
                dObject.set(FORM, formid);
                list.add(dObject);
            }
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }

        /**
         * Builds new ids for all source menus first, so parent references resolve whatever the
         * menu order. Top-level menus, whose parent is the source app id, are attached to the new
         * app. The others take their parent's new id. Form ids map through formIdRefMap and become
         * null for forms that were not copied. Each menu's number equals its new id.
         */
        private void cloneMenu(String src, DynamicObject clone, Map<String, String> formIdRefMap, Set<String> pages) {
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(src);
            String appid = clone.getString(PROP_ID);
            List<AppMenuElement> oldMenus = appMetadata.getAppMenus();
            Map<String, String> menuIdRefMap = new HashMap<>(oldMenus.size());
            for (AppMenuElement oldMenu : oldMenus) {
                menuIdRefMap.put(oldMenu.getId(), FormMetaUtil.genIdUrlFriendly());
                if ("custom".equals(oldMenu.getMenuType())) {
                    pages.add(oldMenu.getFormId());
                }
            }

            AppMetadata meta = AppMetaServiceHelper.loadAppMetadataById(appid);
            meta.getAppMenus().clear();
            for (AppMenuElement oldMenu : oldMenus) {
                AppMenuElement menu = new AppMenuElement();
                menu.setId(menuIdRefMap.get(oldMenu.getId()));
                if (oldMenu.getParentId().equals(src)) {
                    menu.setParentId(appid);
                } else {
                    menu.setParentId(menuIdRefMap.get(oldMenu.getParentId()));
                }
                menu.setVisible(oldMenu.getVisible());
                menu.setNumber(menuIdRefMap.get(oldMenu.getId()));
                menu.setFormNumber(oldMenu.getFormId() == null ? null : formIdRefMap.get(oldMenu.getFormId()));
                menu.setFormId(oldMenu.getFormId() == null ? null : formIdRefMap.get(oldMenu.getFormId()));
                menu.setParameter(oldMenu.getParameter());
                menu.setCaption(oldMenu.getCaption());
                menu.setName(oldMenu.getName());
                menu.setDescription(oldMenu.getDescription());
                menu.setSeq(oldMenu.getSeq());
                menu.setMenuType(oldMenu.getMenuType());
                meta.getAppMenus().add(menu);
            }
            Map<String, Object> resultMap = AppMetaServiceHelper.save(meta);
            if (resultMap.size() > 0 && !Boolean.parseBoolean(resultMap.get(KEY_SUCCESS).toString())) {
                throw new RestApiException(ResManager.loadKDString("复制应菜单数据失败:%s", "SysAppServiceImpl_4", BOS_NOCODE_SERVICE, resultMap.get("message").toString()));
            }
        }

        /**
         * Copies the business rows of each copied no-code form with INSERT ... SELECT inside a new
         * transaction. Any failure rolls back all copying done here and is rethrown as a
         * RestApiException. Only columns that exist in both the old and the new entity type are
         * copied.
         */
        private void cloneData(Map<String, String> formIdRefMap) {
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    Map<String, Map<String, String>> subTables = new HashMap<>();
                    Map<String, Map<String, String>> entryTables = new HashMap<>();
                    String sql = "insert into %s(%s) select %s from %s";
                    for (Map.Entry<String, String> entry : formIdRefMap.entrySet()) {
                        String oid = entry.getKey();
                        String nid = entry.getValue();
                        Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(oid);
                        String modelType = (String) metadata.getOrDefault("modelType", "");
                        if (!"NoCodeModel".equals(modelType)) {
                            continue;
                        }
                        // The local cached type is dropped before each lookup, so the type is read
                        // again from metadata. This matters for the new form saved moments ago in
                        // cloneForms.
                        EntityMetadataCache.removeDataEntityTypeLocalCache(oid);
                        MainEntityType oldType = (MainEntityType) EntityMetadataCache.getDataEntityType(oid);
                        String oldTable = oldType.getAlias();

                        EntityMetadataCache.removeDataEntityTypeLocalCache(nid);
                        MainEntityType newType = (MainEntityType) EntityMetadataCache.getDataEntityType(nid);
                        String newTable = newType.getAlias();
                        Set<String> keys = new HashSet<>();

                        // Sorts properties into three kinds. Multi-basedata properties go to
                        // subTables (name to table alias in the new type). Entry properties go to
                        // entryTables (name to new entry table). Plain aliased fields go to keys.
                        // Reference-table properties are not copied.
                        for (IDataEntityProperty property : newType.getProperties()) {
                            // 多余属性不再复制，数据库表找不到
                            if (!oldType.getProperties().containsKey(property.getName())) {
                                continue;
                            }
                            String alias = property.getAlias();
                            if (property instanceof MulBasedataProp) {
                                subTables.computeIfAbsent(oid, s -> new HashMap<>()).put(property.getName(), alias);
                            } else {
                                if (property instanceof NoCodeRefBillTableProp) {
                                    continue;
                                }
                                if (property instanceof EntryProp) {
                                    String entryTable = newType.getAllEntities().get(property.getName()).getAlias();
                                    entryTables.computeIfAbsent(oid, s -> new HashMap<>()).put(property.getName(), entryTable);
                                } else if (StringUtils.isNotEmpty(alias)) {
                                    keys.add(alias);
                                }
                            }
                        }

                        // 移除锁定状态属性
                        String lockStatusKey = String.format("%s%s", "f", WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
                        keys.remove(lockStatusKey);
                        String fields = String.join(",", keys);
                        String format = String.format(sql, newTable, fields, fields, oldTable);
                        DB.execute(DBRoute.of(newType.getDBRouteKey()), format);
                    }

                    // Multi-basedata link tables are copied with a fixed layout of three columns:
                    // fpkid, fid and fbasedataid. The target is the new type's alias, and the
                    // source is the old type's property of the same name.
                    String sql2 = "insert into %s select fpkid,fid,fbasedataid from %s";
                    if (!subTables.isEmpty()) {
                        for (Map.Entry<String, Map<String, String>> entry : subTables.entrySet()) {
                            String oid = entry.getKey();
                            for (Map.Entry<String, String> map : entry.getValue().entrySet()) {
                                String propName = map.getKey();
                                String newTable = map.getValue();
                                MainEntityType oldType = (MainEntityType) EntityMetadataCache.getDataEntityType(oid);
                                MainEntityType newType = (MainEntityType) EntityMetadataCache.getDataEntityType(formIdRefMap.get(oid));
                                IDataEntityProperty property = oldType.findProperty(propName);
                                String oldTable = property.getAlias();
                                String format = String.format(sql2, newTable, oldTable);
                                DB.execute(DBRoute.of(newType.getDBRouteKey()), format);
                            }
                        }
                    }

                    // Each entry table copies all aliased columns of the old entry type plus fid.
                    // Null and empty aliases are removed first, so the column list has no blanks.
                    // The entry's own multi-basedata tables follow, copied with the fixed fpkid,
                    // fentryid, fbasedataid layout.
                    String sql3 = "insert into %s(%s) select %s from %s";
                    String sql4 = "insert into %s select fpkid,fentryid,fbasedataid from %s";
                    if (!entryTables.isEmpty()) {
                        for (Map.Entry<String, Map<String, String>> entry : entryTables.entrySet()) {
                            String oid = entry.getKey();
                            for (Map.Entry<String, String> map : entry.getValue().entrySet()) {
                                Map<String, String> subTableMap = new HashMap<>();
                                String propName = map.getKey();
                                String newTable = map.getValue();
                                MainEntityType oldType = (MainEntityType) EntityMetadataCache.getDataEntityType(oid);
                                String nid = formIdRefMap.get(oid);
                                MainEntityType newType = (MainEntityType) EntityMetadataCache.getDataEntityType(nid);
                                EntityType oldEntityType = oldType.getAllEntities().get(propName);
                                String oldTable = oldEntityType.getAlias();
                                Set<String> keys = oldEntityType.getProperties()
                                        .stream().filter(prop -> {
                                            if (prop instanceof MulBasedataProp) {
                                                subTableMap.put(prop.getName(), prop.getAlias());
                                                return false;
                                            } else {
                                                return true;
                                            }
                                        }).map(IMetadata::getAlias)
                                        .collect(Collectors.toSet());
                                keys.remove(null);
                                keys.remove("");
                                keys.add("fid");
                                String fields = String.join(",", keys);
                                String format = String.format(sql3, newTable, fields, fields, oldTable);
                                DB.execute(DBRoute.of(newType.getDBRouteKey()), format);
                                if (!subTableMap.isEmpty()) {
                                    EntityType newEntityType = newType.getAllEntities().get(propName);
                                    for (Map.Entry<String, String> e : subTableMap.entrySet()) {
                                        String multiName = e.getKey();
                                        String oldMultiTable = e.getValue();
                                        String newMultiTable = newEntityType.getProperty(multiName).getAlias();
                                        String exec = String.format(sql4, newMultiTable, oldMultiTable);
                                        DB.execute(DBRoute.of(newEntityType.getDBRouteKey()), exec);
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    handle.markRollback();
                    throw new RestApiException(e);
                }
            }
        }

        /**
         * Loads the source app, copies it, and gives the copy a fresh short id as both id and
         * number. The image comes from the request icon if set, else the icon argument, else
         * templateConfig via setAppInfo (blank there becomes empty), else the source image.
         * Request name and description override templateConfig. The copy is saved as a new app
         * with an empty map, so updateAppInfo changes nothing, and an error message becomes an
         * exception.
         */
        private DynamicObject cloneApp(String appid, Map<String, Object> dataMap, String icon, boolean visible) {
            DynamicObject app = BusinessDataServiceHelper.loadSingle(appid, "bos_devportal_bizapp");
            DynamicObject clone = (DynamicObject) OrmUtils.clone(app, false, true);
            setAppInfo(clone, (Map<String, Object>) dataMap.get(TEMPLATE_CONFIG));
            String ic = (String) dataMap.get(PROP_ICON);
            if (StringUtils.isNotBlank(ic)) {
                clone.set(PROP_IMAGE, ic);
            } else if (StringUtils.isNotBlank(icon)) {
                clone.set(PROP_IMAGE, icon);
            }
            String name = (String) dataMap.get(PROP_NAME);
            if (StringUtils.isNotBlank(name)) {
                clone.set(PROP_NAME, new LocaleString(name));
            }
            String description = (String) dataMap.get(PROP_DESCRIPTION);
            if (StringUtils.isNotBlank(description)) {
                clone.set(PROP_DESCRIPTION, new LocaleString(description));
            }
            String deployStatus = (String) dataMap.get(PROP_DEPLOYSTATUS);
            if (StringUtils.isNotBlank(deployStatus)) {
                clone.set(PROP_DEPLOYSTATUS, deployStatus);
            }
            String number = genAppNumber(app.getString(PROP_NAME));
            clone.set(PROP_NUMBER, number);
            clone.set(PROP_ID, number);
            clone.set(PROP_VISIBLE, visible);
            String errors = saveMetaOfApp(clone, true, new HashMap<>(0));
            if (StringUtils.isNotEmpty(errors)) {
                throw new RestApiException(ResManager.loadKDString("复制应用元数据失败:%s", "SysAppServiceImpl_3", BOS_NOCODE_SERVICE, errors));
            }
            return clone;
        }

        /**
         * With a non-empty templateConfig, image, name and description are always overwritten.
         * Blank values become empty strings, so a template without a name clears the copied name.
         */
        private void setAppInfo(DynamicObject clone, Map<String, Object> templateConfig) {
            if (MapUtils.isEmpty(templateConfig)) {
                return;
            }
            String icon = (String) templateConfig.get(PROP_ICON);
            String name = (String) templateConfig.get(PROP_NAME);
            String description = (String) templateConfig.get("desc");
            // 图标、名称、描述，字段为空则置为空
            clone.set(PROP_IMAGE, StringUtils.isBlank(icon) ? "" : icon);
            clone.set(PROP_NAME, new LocaleString(StringUtils.isBlank(name) ? "" : name));
            clone.set(PROP_DESCRIPTION, new LocaleString(StringUtils.isBlank(description) ? "" : description));
        }

        /**
         * Phase one copies each non-template form of the app on the pool. No-code forms go through
         * copyNocodeBillMeta and dynamic forms through copyOtherMeta. Other model types are not
         * copied and get no mapping. allOf(...).join() waits for every task and rethrows a task's
         * failure. Phase two starts only then, because rewriting references needs the complete
         * old-to-new map.
         */
        private Map<String, String> cloneForms(String appid, DynamicObject clone, Set<String> pSet) {
            // 表单在多个线程中并行复制，集合需线程安全
            Set<String> refSet = ConcurrentHashMap.newKeySet();
            QFilter filter = new QFilter("bizappid", "=", appid);
            QFilter istemplateFilter = new QFilter("istemplate", "=", false);
            DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "id", new QFilter[]{filter, istemplateFilter});
            List<CompletableFuture<?>> futures = new ArrayList<>();
            Map<String, String> formIdRefMap = new ConcurrentHashMap<>();
            String local = RequestContext.get().getLang().toString();

            // formSet holds every source form id. fixUpProps uses it to tell references inside
            // this app from references to forms of other apps.
            Set<String> formSet = Arrays.stream(forms).map(dy -> dy.getString(PROP_ID)).collect(Collectors.toSet());
            for (DynamicObject form : forms) {
                CompletableFuture<Void> f = CompletableFuture.runAsync(() -> {
                    String src = form.getString(PROP_ID);
                    Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(src, local);
                    String modelType = (String) metadata.getOrDefault("modelType", "");
                    if ("NoCodeModel".equals(modelType)) {
                        copyNocodeBillMeta(clone, refSet, formIdRefMap, local, formSet, src, metadata, pSet);
                    } else if ("DynamicFormModel".equals(modelType)) {
                        copyOtherMeta(clone, formIdRefMap, local, src, metadata);
                    }
                }, pool);
                futures.add(f);
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            // 修复引用表单id
            if (!refSet.isEmpty()) {
                futures.clear();
                for (String formid : refSet) {
                    CompletableFuture<Void> f = CompletableFuture.runAsync(() -> {
                        NoCodeDesignerData designerData = new NoCodeDesignerData();
                        Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(formid, local);
                        Map<String, Object> em = (Map<String, Object>) metadata.get(ENTITY_META);
                        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get(ITEMS);
                        for (Map<String, Object> entityItem : entityItems) {
                            if (entityItem == null || !entityItem.containsKey(TYPE)) {
                                continue;
                            }
                            String type = (String) entityItem.get(TYPE);
                            // Reference fields that point at a form of this app are rewritten to
                            // the copy's id, in both BillEntityIdEx and BillEntityId. References
                            // to forms missing from the map stay unchanged.
                            if ("NoCodeRefBillField".equals(type) || "NoCodeMulRefBillField".equals(type) || "NoCodeRefBillTable".equals(type)) {
                                String oldRefId = (String) entityItem.get(BILL_ENTITY_ID_EX);
                                if (oldRefId != null && formIdRefMap.containsKey(oldRefId)) {
                                    entityItem.put(BILL_ENTITY_ID_EX, formIdRefMap.get(oldRefId));
                                    entityItem.put(BILL_ENTITY_ID, formIdRefMap.get(oldRefId));
                                }
                            }
                        }
                        Map<String, Object> fm = (Map<String, Object>) metadata.get(FORM_META);
                        List<Map<String, Object>> formItems = (List<Map<String, Object>>) fm.get(ITEMS);
                        for (Map<String, Object> formItem : formItems) {
                            String type = (String) formItem.get(TYPE);
                            // Button input-form and content strings get every source form id they
                            // contain replaced by its new id. For example, content naming form abc
                            // with map {abc=xyz} ends up naming xyz.
                            if ("NoCodeBizButtonAp".equals(type)) {
                                String inputForm = (String) formItem.get("InputForm");
                                if (StringUtils.isNotEmpty(inputForm)) {
                                    for (Map.Entry<String, String> entry : formIdRefMap.entrySet()) {
                                        String s = entry.getKey();
                                        if (inputForm.contains(s)) {
                                            inputForm = inputForm.replaceAll(s, entry.getValue());
                                        }
                                    }
                                    formItem.put("InputForm", inputForm);
                                }
                                String inputContent = (String) formItem.get("InputContent");
                                if (StringUtils.isNotEmpty(inputContent)) {
                                    for (Map.Entry<String, String> entry : formIdRefMap.entrySet()) {
                                        String s = entry.getKey();
                                        if (inputContent.contains(s)) {
                                            inputContent = inputContent.replaceAll(s, entry.getValue());
                                        }
                                    }
                                    formItem.put("InputContent", inputContent);
                                }
                            }
                        }
                        metadata.put("template", true);
                        Map<String, Object> result = designerData.save(metadata);
                        List<ErrorInfo> errors = (List<ErrorInfo>) result.getOrDefault("errors", Collections.emptyList());
                        // 存在错误级别的问题则中止
                        boolean error = errors.stream().anyMatch(e -> e.getLevel() == 2);
                        if (error) {
                            throw new RestApiException(SerializationUtils.toJsonString(errors));
                        }
                    }, pool);
                    futures.add(f);
                }
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            }
            log.info("表单id映射:\n" + SerializationUtils.toJsonString(formIdRefMap));
            return formIdRefMap;
        }

        /**
         * Generates a fresh id and builds template metadata from the source under that id. It
         * marks the root entity as non-template, binds the form to the clone app, and prepares the
         * content through fixUpProps before saving. The src-to-id mapping is added only when the
         * save reports no error-level entry; otherwise the task throws.
         */
        private void copyNocodeBillMeta(DynamicObject clone, Set<String> refSet, Map<String, String> formIdRefMap,
                String local, Set<String> formSet, String src, Map<String, Object> metadata, Set<String> pSet) {
            NoCodeDesignerData designerData = new NoCodeDesignerData();
            String id = FormMetaUtil.genIdUrlFriendly();
            FormMetadata meta = designerData.generateTemplateMeta(metadata, id);
            meta.getEntityMetadata().getRootEntity().setTemplate(false);
            meta.setBizappId(clone.getString("id"));
            Map<String, Object> content = fixUpProps(id, meta, formSet, refSet, local, pSet);
            Map<String, Object> result = designerData.save(content);
            List<ErrorInfo> errors = (List<ErrorInfo>) result.getOrDefault("errors", Collections.emptyList());
            // 存在错误级别的问题则中止
            boolean error = errors.stream().anyMatch(e -> e.getLevel() == 2);
            if (!error) {
                formIdRefMap.put(src, id);
            } else {
                throw new RestApiException(SerializationUtils.toJsonString(errors));
            }
        }

        /**
         * Same flow as copyNocodeBillMeta for dynamic form pages. It uses this class's
         * generateTemplateMeta, skips the reference preparation, and builds the design metadata in
         * the request language.
         */
        private void copyOtherMeta(DynamicObject clone, Map<String, String> formIdRefMap, String local, String src,
                Map<String, Object> metadata) {
            NoCodeDesignerData designerData = new NoCodeDesignerData();
            String id = FormMetaUtil.genIdUrlFriendly();
            FormMetadata meta = generateTemplateMeta(metadata, id, designerData);
            meta.getEntityMetadata().getRootEntity().setTemplate(false);
            meta.setBizappId(clone.getString("id"));
            Map<String, Object> content = meta.buildDesignMeta(local);
            Map<String, Object> result = designerData.save(content);
            List<ErrorInfo> errors = (List<ErrorInfo>) result.getOrDefault("errors", Collections.emptyList());
            // 存在错误级别的问题则中止
            boolean error = errors.stream().anyMatch(e -> e.getLevel() == 2);
            if (!error) {
                formIdRefMap.put(src, id);
            } else {
                throw new RestApiException(SerializationUtils.toJsonString(errors));
            }
        }

        /**
         * Converts designer content to form metadata under the DynamicFormModel type. The form,
         * its entity and its root entity all take the new id as id and key, so the copy shares no
         * identifiers with the source.
         */
        public FormMetadata generateTemplateMeta(Map<String, Object> content, String id, NoCodeDesignerData designerData) {
            FormMetadata formMeta = (FormMetadata) designerData.convertTo(content, "DynamicFormModel");
            formMeta.setId(id);
            formMeta.setKey(id);
            EntityMetadata entityMeta = formMeta.getEntityMetadata();
            entityMeta.setId(id);
            entityMeta.setKey(id);
            entityMeta.getRootEntity().setKey(id);
            formMeta.setEntityId(id);
            return formMeta;
        }

        /**
         * Prepares a no-code form copy for saving and records which copies need later work. Button
         * input forms that do not start with '$' but contain '.' are cleared together with their
         * content. Any other button adds the form to fixUpSet. Buttons with a trigger process add
         * it to pSet. The copy is then built as design metadata with template set to true.
         */
        private Map<String, Object> fixUpProps(String id, FormMetadata meta, Set<String> idSet, Set<String> fixUpSet, String local, Set<String> pSet) {
            // 关联表单、编辑流程，需要修复引用id
            meta.getItems().stream().filter(i -> i instanceof NoCodeBizButtonAp)
                    .forEach(i -> {
                        NoCodeBizButtonAp button = (NoCodeBizButtonAp) i;
                        String form = button.getInputForm();
                        if (StringUtils.isNotEmpty(form) && !form.startsWith("$") && form.contains(".")) {
                            button.setInputForm("");
                            button.setInputContent("");
                        } else {
                            fixUpSet.add(id);
                        }

                        String triggerProcess = button.getTriggerProcess();
                        String processAfterInput = button.getTriggerProcessAfterInput();
                        if (StringUtils.isNotEmpty(triggerProcess) || StringUtils.isNotEmpty(processAfterInput)) {
                            pSet.add(id);
                        }
                    });

            Map<String, Object> copy = meta.buildDesignMeta(local);

            copy.put("template", true);
            // nocodeBill table 不能存在
            Map<String, Object> em = (Map<String, Object>) copy.get(ENTITY_META);
            List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get(ITEMS);
            // Index 0 of the entity items and of the form items is the bill root. Its TableName is
            // removed so the copy does not carry the source table name.
            Map<String, Object> noCodeBillEntity = entityItems.get(0);
            noCodeBillEntity.remove(TABLE_NAME);
            Map<String, Object> fm = (Map<String, Object>) copy.get(FORM_META);
            List<Map<String, Object>> formItems = (List<Map<String, Object>>) fm.get(ITEMS);
            Map<String, Object> noCodeBillForm = formItems.get(0);
            noCodeBillForm.remove(TABLE_NAME);
            for (Map<String, Object> entityItem : entityItems) {
                if (!entityItem.containsKey(TYPE)) {
                    continue;
                }
                // AttachmentField类型TableName清除
                if (entityItem.get(TYPE).equals("NoCodeAttachmentUploadField")
                        || entityItem.get(TYPE).equals("NoCodeEntryEntity")) {
                    entityItem.remove(TABLE_NAME);
                    continue;
                }
                // 关联表单选中其他文档，不能复制模板
                if (entityItem.get(TYPE).equals("NoCodeRefBillField")
                        || entityItem.get(TYPE).equals("NoCodeMulRefBillField")
                        || entityItem.get(TYPE).equals("NoCodeRefBillTable")) {
                    if (!entityItem.containsKey(BILL_ENTITY_ID_EX)) {
                        continue;
                    }
                    String refId = (String) entityItem.get(BILL_ENTITY_ID_EX);
                    if (StringUtils.isBlank(refId)) {
                        log.info("Associated form id is empty");
                        continue;
                    }
                    // 本次应用创建的表单
                    if (idSet.contains(refId)) {
                        fixUpSet.add(id);
                    } else if (!"bos_adminorg".equals(refId) && !"bos_user".equals(refId)) {
                        log.info("Associated external form: {}", refId);
                        throw new RestApiException("当前应用存在其他应用表单，无法保存为模板");
                    }
                }
            }
            for (Map<String, Object> formItem : formItems) {
                if (formItem.containsKey(TYPE) && formItem.get(TYPE).equals("NoCodeAttachmentUploadFieldAp")) {
                    // 多出的一个tableName
                    formItem.remove(TABLE_NAME);
                }
            }
            return copy;
        }
    }

    /**
     * Carries cloneAnApp's output. clone is the new app, refMap maps source to copied form ids,
     * and roleMap maps source to new role ids. pSet holds the copied form ids whose buttons
     * trigger processes, which fixupMetaAfterProcess consumes.
     */
    private static class CloneResult {
        DynamicObject clone;
        Map<String, String> refMap;
        Map<String, String> roleMap;
        Set<String> pSet;
    }

    public static class AppServiceQueryImpl implements QueryRestApiService {

        private static final String MODEL_TYPE = "modeltype";

        /**
         * Dispatches on the getAppTree and getUsualApp query flags, and otherwise lists apps page
         * by page. Without select fields a default column set is used, and without order_by the
         * newest apps come first. page_no is 1-based and is passed to the helper as a 0-based page
         * index.
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {

            log.info("nocode AppServiceQueryImpl execute begin");

            if (isGetAppTree(param)) {
                return getAppTree(param);
            }
            if (isGetUsualApp(param)) {
                return getUsualApp();
            }

            long startTime = System.currentTimeMillis();
            List<QFilter> filters = getFilters(param);
            String selectFields = "id,number,name,image,visible,version,description,deploystatus,creater,createdate,modifier,modifydate,alluserapp";
            if (param.getSelect() != null && !param.getSelect().isEmpty()) {
                selectFields = String.join(",", param.getSelect());
            }
            String orderBy = param.getOrder_by();
            if (StringUtils.isBlank(orderBy)) {
                orderBy = "createdate desc";
            }
            RestApiQueryResult result = new RestApiQueryResult();
            List<Map<String, Object>> rows = AppServiceHelper.getAppInfoList(filters, selectFields, orderBy,
                    param.isDyObjResult(), param.getPage_no() - 1, param.getPage_size());
            result.setRows(rows);
            try {
                QFilter[] filterArray = filters.toArray(new QFilter[0]);
                int totalCount = ORM.create().count("totalCount", "bos_devportal_bizapp", filterArray);
                result.setTotalCount(totalCount);
                // Example: page 2 of size 20 with 20 rows and a total of 45 is not last (20<20 is
                // false, 40>=45 is false). Page 3 with 5 rows is last. If counting fails, only the
                // short-page test is used and the total stays unset.
                result.setLastPage(result.getRows().size() < param.getPage_size() || param.getPage_no() * param.getPage_size() >= totalCount);
            } catch (Exception e) {
                result.setLastPage(result.getRows().size() < param.getPage_size());
                log.error("查询总数报错", new RestApiException(e));
            }
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());

            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            log.info("nocode AppServiceQueryImpl execute end");
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Returns the helper's list as a single response. The total count equals the row count,
         * and no page number, page size or last-page flag is set.
         */
        private RestApiServiceData<RestApiQueryResult> getUsualApp() {
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> rows = AppServiceHelper.getUsualAppList(-1);
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(getQueryResponse(rows), startTime, endTime);
        }

        private boolean isGetUsualApp(RestApiQueryParam param) {
            // Only a case-insensitive 'true' turns the mode on. A missing parameter casts to null
            // and gives false.
            return "true".equalsIgnoreCase((String) param.getRequest().getHttpQueryString().get("getUsualApp"));
        }

        /**
         * 是否查询应用树
         */
        private boolean isGetAppTree(RestApiQueryParam param) {
            return "true".equalsIgnoreCase((String) param.getRequest().getHttpQueryString().get("getAppTree"));
        }

        /**
         * withFormData chooses the app-to-form tree over the flat app list. In both cases the
         * whole result is one page, with total count equal to the number of top-level rows.
         */
        private RestApiServiceData<RestApiQueryResult> getAppTree(RestApiQueryParam param) {
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> dataRows;

            boolean withFormData = Boolean.parseBoolean((String) param.getRequest().getHttpQueryString().get("withFormData"));
            if (withFormData) {
                dataRows = getDataRowsWithFormData(param);
            } else {
                dataRows = getDataRowsWithoutFormData();
            }

            RestApiQueryResult result = new RestApiQueryResult();
            result.setRows(dataRows);
            result.setTotalCount(dataRows.size());
            result.setLastPage(true);

            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            log.info("nocode AppServiceQueryImpl execute end");
            long endTime = System.currentTimeMillis();
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        private RestApiResponse<RestApiQueryResult> getQueryResponse(List<Map<String, Object>> rows) {
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            RestApiQueryResult result = new RestApiQueryResult();
            response.setData(result);
            result.setRows(rows);
            result.setTotalCount(rows.size());
            return response;
        }

        /**
         * 应用树只获取应用，不获取挂载在应用下的表单
         *
         * @return 应用vo
         */
        private List<Map<String, Object>> getDataRowsWithoutFormData() {
            List<Map<String, Object>> appInfoList = AppServiceHelper.getAppInfoList(new ArrayList<>(0));
            return buildAppInfoVo(appInfoList);
        }

        /**
         * vo表单
         *
         * @param appInfoList 应用集合
         * @return 应用vo
         */
        private List<Map<String, Object>> buildAppInfoVo(List<Map<String, Object>> appInfoList) {
            // Maps each app row to the label, value and image keys that buildAppBillTree also uses
            // for its tree nodes.
            return appInfoList.stream().map(e -> {
                Map<String, Object> map = new HashMap<>(3);
                map.put(PROP_LABEL, e.get(PROP_NAME));
                map.put(PROP_VALUE, e.get(PROP_ID));
                map.put(PROP_IMAGE, e.get(PROP_IMAGE));
                return map;
            }).collect(Collectors.toList());
        }

        /**
         * 应用树查询表单（包含）
         *
         * @param param 请求参数
         * @return 应用树
         */
        private List<Map<String, Object>> getDataRowsWithFormData(RestApiQueryParam param) {
            // Selects forms that are not templates and are no-code forms, plus dynamic form pages
            // of one cloud when includeCustomPage is true. It drops forms of template apps and of
            // one excluded app, keeps only enabled forms in apps the user may use, and requires
            // ids from FormMetaUtil. Sorting by app name, then app id, keeps each app's forms
            // adjacent, which buildAppBillTree relies on.
            QFilter isTemplateFilter = new QFilter("istemplate", "=", false);
            List<QFilter> filters = new ArrayList<>(3);
            filters.add(isTemplateFilter);
            QFilter modeltypeFilter = new QFilter(MODEL_TYPE, "=", "NoCodeModel").and(new QFilter("bizappid", "!=", "2HGKTA7HH43C"));
            String includeCustomPage = (String) param.getRequest().getHttpQueryString().get("includeCustomPage");
            // 判断是否需要自定义页面参与过滤
            if (Boolean.parseBoolean(includeCustomPage)) {
                // 自定义页面 SaaS 云,非平台应用
                QFilter customPageFilter = new QFilter(MODEL_TYPE, "=", "DynamicFormModel")
                        .and(new QFilter("bizappid.bizcloud", "=", "2HGKCE94QELW"))
                        .and(new QFilter("bizappid", "!=", "2HGKTA7HH43C"));
                modeltypeFilter = modeltypeFilter.or(customPageFilter);
            }
            filters.add(modeltypeFilter);
            QFilter templateFilter = new QFilter("bizappid", "not in", NoCodeTemplateUtil.queryTemplateAppIds());
            filters.add(templateFilter);
            Set<String> uids = NoCodePermissionServiceHelper.getUsableAppIds(RequestContext.get().getCurrUserId());
            QFilter ids = new QFilter("bizappid", "in", uids);
            filters.add(ids);
            filters.add(new QFilter("enable", "=", Boolean.TRUE));
            filters.add(new QFilter("id", "in", FormMetaUtil.getAllFormIds()));

            DynamicObjectCollection bills = QueryServiceHelper.query("bos_devpn_formmeta", "id, name" +
                            ", bizappid, bizappid.name, bizappid.image",
                    filters.toArray(new QFilter[0]),
                    "bizappid.name asc, bizappid asc, name asc");
            List<Map<String, Object>> dataRows = new ArrayList<>(10);

            // 根据应用id，分组数据, 构建应用表单树
            // 如果没有权限 移除树节点
            long uid = RequestContext.get().getCurrUserId();
            // checker maps app id to form id to the granted permission items, limited to view and
            // input. An app missing from it is left out of the tree.
            ArrayList<String> permItemIds = Lists.newArrayList(FuncPermItemEnum.view.getId(), FuncPermItemEnum.input.getId());
            // 查看、录入
            final Map<String, Map<String, Set<String>>> checker = NoCodePermissionServiceHelper.getAuthorizedAppEntityNumbers(uid, permItemIds);

            buildAppBillTree(bills, dataRows, null, null, param, checker);
            return dataRows;
        }

        /**
         * 构建应用表单树
         *
         * @param bills    表单数据
         * @param dataRows 服务返回体
         * @param appId    应用id
         * @param billRows 添加应用下表单的引用
         * @param param    请求参数
         */
        private void buildAppBillTree(DynamicObjectCollection bills, List<Map<String, Object>> dataRows,
                                      String appId, List<Map<String, Object>> billRows, RestApiQueryParam param, Map<String, Map<String, Set<String>>> checker) {
            String op = (String) param.getRequest().getHttpQueryString().get("op");
            if (appId == null) {
                // 遍历应用id
                String lastAppId = null;
                for (DynamicObject bill : bills) {
                    String theAppId = (String) bill.get("bizappid");
                    String formid = (String) bill.get("id");
                    // 已经添加的应用节点跳过, 或者不存在应用下表单权限的应用
                    if (StringUtils.equalsIgnoreCase(theAppId, lastAppId) || !checker.containsKey(theAppId)) {
                        continue;
                    }

                    // 如果包含表单，则表示表单有权限配置
                    Map<String, Set<String>> map = checker.get(theAppId);
                    // An empty form map for an app means no per-form rules, so every form passes.
                    // When perm_nocode_publicentity is present, its items decide for all forms of
                    // the app instead of each form's own entry. op=input requires the input item,
                    // and any other op requires the view item.
                    if (!map.isEmpty()) {
                        if (!map.containsKey(formid) && !map.containsKey("perm_nocode_publicentity")) {
                            continue;
                        }
                        Set<String> set;
                        if (map.containsKey("perm_nocode_publicentity")) {
                            set = map.get("perm_nocode_publicentity");
                        } else {
                            set = map.get(formid);
                        }
                        if ("input".equalsIgnoreCase(op)) {
                            if (!set.contains(FuncPermItemEnum.input.getId())) {
                                continue;
                            }
                        } else {
                            if (!set.contains(FuncPermItemEnum.view.getId())) {
                                continue;
                            }
                        }
                    }

                    // 应用数据
                    lastAppId = theAppId;
                    JSONObject appRowData = new JSONObject();
                    appRowData.put(PROP_VALUE, bill.get(PROP_BIZAPPID));
                    appRowData.put(PROP_LABEL, bill.get("bizappid.name"));
                    appRowData.put(PROP_IMAGE, bill.get("bizappid.image"));
                    billRows = new ArrayList<>(10);
                    appRowData.put("children", billRows);
                    buildAppBillTree(bills, dataRows, theAppId, billRows, param, checker);
                    dataRows.add(appRowData);
                }
            } else {
                // 循环遍历应用
                for (DynamicObject bill : bills) {
                    String theAppId = (String) bill.get("bizappid");
                    String formid = (String) bill.get("id");
                    if (!StringUtils.equalsIgnoreCase(theAppId, appId) || ! checker.containsKey(theAppId)) {
                        continue;
                    }
                    // 如果包含表单，则表示表单有权限配置
                    Map<String, Set<String>> map = checker.get(theAppId);
                    if (!map.isEmpty()) {
                        if (!map.containsKey(formid) && !map.containsKey("perm_nocode_publicentity")) {
                            continue;
                        }
                        Set<String> set;
                        if (map.containsKey("perm_nocode_publicentity")) {
                            set = map.get("perm_nocode_publicentity");
                        } else {
                            set = map.get(formid);
                        }
                        if ("input".equalsIgnoreCase(op)) {
                            if (!set.contains(FuncPermItemEnum.input.getId())) {
                                continue;
                            }
                        } else {
                            if (!set.contains(FuncPermItemEnum.view.getId())) {
                                continue;
                            }
                        }
                    }

                    JSONObject row = new JSONObject();
                    String formId = (String) bill.get("id");
                    row.put(PROP_VALUE, formId);
                    row.put(PROP_LABEL, bill.get(PROP_NAME));
                    row.put(PROP_IMAGE, MenuServiceHelper.getMenuImage(theAppId, formId).orElse(""));
                    billRows.add(row);
                }
            }
        }

        /**
         * app_filter is removed from the request's query-string map before the generic filters are
         * built from param. MY_COLLECT adds an id-in condition on the user's favourite apps.
         * MY_CREATE adds creater equal to the current user. Any other value adds nothing.
         */
        private List<QFilter> getFilters(RestApiQueryParam param) {
            String appFilter = (String) param.getRequest().getHttpQueryString().remove(APP_FILTER);
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            if (Objects.equals(appFilter, AppFilterEnum.MY_COLLECT.getCode())) {
                QFilter myCollectFilter = getMyCollectFilter();
                filters = ArrayUtils.add(filters, myCollectFilter);
            } else if (Objects.equals(appFilter, AppFilterEnum.MY_CREATE.getCode())) {
                QFilter myCreateFilter = new QFilter(PROP_CREATER, "=", RequestContext.get().getCurrUserId());
                filters = ArrayUtils.add(filters, myCreateFilter);
            }
            return Lists.newArrayList(filters);
        }

        private QFilter getMyCollectFilter() {
            List<String> collectBizAppIds = AppServiceHelper.getCollectedAppIdList(RequestContext.get().getCurrUserId());
            return new QFilter("id", "in", collectBizAppIds);
        }
    }

    public static class AppDeleteServiceImpl implements DeleteRestApiService {
        private static final String MULTI_TXT_NAME = "multi_txt_name";
        private static final String IDE_UNIT_TEST_DETAIL = "ide_unit_test_detail";
        private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";

        /**
         * Deletes the apps matched by the request filters, and refuses a request with no filters
         * at all. Each app is handled separately: without a manage right it gets a 'permission
         * insufficient' error. Delete failures are recorded and the loop continues. force defaults
         * to true; with force false an app is deleted only when deleteAppChecking returns a blank
         * message. Overall success needs every item to succeed.
         */
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(ResManager.LoadKDString("删除操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            long start = System.currentTimeMillis();
            // 查询操作
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
            }
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager.LoadKDString("要删除的数据超过最大值 %i, 请修改删除条件", "DeleteApiServiceImpl_1"), Integer.MAX_VALUE);
            }
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());

            String force = (String) param.getRequest().getHttpQueryString().getOrDefault("force", "true");
            boolean isForce = Boolean.parseBoolean(force);
            // Primary keys are cast to String, so the form being deleted from must use string ids
            // such as app ids.
            for (Object pkId : pkIds) {
                String appId = (String) pkId;
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                data.setId(appId);

                // 权限校验
                if (!NoCodePermHelper.checkUserAppManageInNoCode(RequestContext.get().getCurrUserId(), appId)) {
                    data.getErrors().add("权限不足");
                    data.setBillStatus(false);
                    resultsData.add(data);
                    continue;
                }

                if (isForce) {
                    try {
                        AppServiceHelper.deleteApp(appId);
                    } catch (Exception e) {
                        data.setBillStatus(false);
                        data.getErrors().add(e.getMessage());
                        resultsData.add(data);
                        // 出现异常，不再抛出
                        continue;
                    }
                    data.setBillStatus(true);
                } else {
                    String deleteMsg = deleteAppChecking(appId);
                    if (StringUtils.isBlank(deleteMsg)) {
                        try {
                            AppServiceHelper.deleteApp(appId);
                        } catch (Exception e) {
                            data.setBillStatus(false);
                            data.getErrors().add(e.getMessage());
                            resultsData.add(data);
                            // 出现异常，不再抛出
                            continue;
                        }
                        data.setBillStatus(true);
                    } else {
                        data.getErrors().add(deleteMsg);
                        data.setBillStatus(false);
                    }
                }
                resultsData.add(data);
            }
            long end = System.currentTimeMillis();

            // For example, three matched apps with one permission failure give successCount 2,
            // failCount 1 and totalCount 3. The filter array is echoed back as text.
            RestApiDeleteResult result = new RestApiDeleteResult();
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);
        }

        /**
         * 检查应用中是否存在单元测试，页面，集成脚本
         *
         * @param bizAppId 应用id
         * @return 存在的单元测试，页面，集成脚本
         */
        private String deleteAppChecking(String bizAppId) {
            // 封装存在的应用中单元测试，页面，集成脚本
            StringBuilder sb = new StringBuilder();
            // Collects names from the unit test details, forms and plugin scripts of the app, and
            // returns one clause per non-empty group. A single form named Orders, for instance,
            // yields '存在页面：Orders; '. An empty string means nothing blocks deletion. Every form
            // row of the app counts, so an app that still has any form is reported.
            List<String> pageArray = new ArrayList<>(10);
            List<String> scriptArray = new ArrayList<>(10);
            List<String> unittestArray = new ArrayList<>(10);

            // 集成脚本中的单元测试
            String selectUnittestFields = MULTI_TXT_NAME;
            QFilter unittestFilter = new QFilter("bizappid", "=", bizAppId);
            QFilter[] unittestFilters = {unittestFilter};
            // 查询单元测试明细
            DynamicObjectCollection docUnittest = QueryServiceHelper
                    .query(IDE_UNIT_TEST_DETAIL, selectUnittestFields, unittestFilters);
            if (!docUnittest.isEmpty()) {
                for (DynamicObject dynamicObject : docUnittest) {
                    unittestArray.add((String) dynamicObject.get(MULTI_TXT_NAME));
                }
            }

            // 查询应用下的表单页面
            QFilter formFilter = new QFilter("bizappid", "=", bizAppId);
            QFilter[] formFilters = {formFilter};
            String selectFormFields = "name,id";
            DynamicObjectCollection docForms = QueryServiceHelper
                    .query("bos_formmeta", selectFormFields, formFilters);
            if (!docForms.isEmpty()) {
                for (DynamicObject docForm : docForms) {
                    pageArray.add((String) docForm.get("name"));
                }
            }

            // 查询应用下的集成脚本
            String selectScriptFields = "txt_scriptname";
            QFilter scriptFilter = new QFilter("bizappid", "=", bizAppId);
            QFilter[] scriptFilters = {scriptFilter};
            DynamicObjectCollection docScripts = QueryServiceHelper
                    .query(IDE_PLUGINSCRIPT, selectScriptFields, scriptFilters);
            if (!docScripts.isEmpty()) {
                for (DynamicObject docScript : docScripts) {
                    scriptArray.add((String) docScript.get("txt_scriptname"));
                }
            }

            if (!unittestArray.isEmpty()) {
                sb.append("存在单元测试：")
                        .append(String.join("、", unittestArray))
                        .append("; ");
            }

            if (!pageArray.isEmpty()) {
                sb.append("存在页面：")
                        .append(String.join("、", pageArray))
                        .append("; ");
            }

            if (!scriptArray.isEmpty()) {
                sb.append("存在脚本：")
                        .append(String.join("、", scriptArray))
                        .append("; ");
            }
            return sb.toString();
        }

        /**
         * 检查菜单是否存在
         *
         * @param appId 应用id
         * @return 是否存在运行时菜单
         */
        private boolean menuExisted(String appId) {
            String sql = String.format("Select 1 from %s where fappid=?", T_META_MENURUNTIME);
            return DB.query(DBRoute.meta, sql, new Object[]{appId}, rs -> rs.next());
        }
    }
}
