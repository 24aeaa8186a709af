/*
 * Serves REST save, query and delete requests for an app's menu tree. Each menu is an
 * AppMenuElement held inside the app's AppMetadata, not in a table of its own. handle picks one of
 * three inner services by the parameter's runtime type. Each service loads the metadata by app
 * number and reads or changes its menu list in memory; save and delete then write the whole
 * metadata back with AppMetaServiceHelper.save. Menus form a tree through parentId, and top-level
 * menus point at the metadata id. Deleting a menu bound to a form can also clear that form's
 * permissions, rules, page, workflow data and card containers.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.util.FormMetadataUtils;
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
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/**
 * Holds no instance state: handle creates a new service object per request, and the constants
 * below are the keys shared by request maps, query rows and the metadata save result.
 */
public class SysMenuServiceImpl {
    /**
     * Save and delete requests go through NoCodeTemplateUtil.templateCheck before any work, while
     * queries do not; any other RestApiParam subtype is rejected with a "request not supported"
     * exception. The casts to RestApiServiceData<R> are unchecked, so the caller's R has to match
     * the result type of the chosen service.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            NoCodeTemplateUtil.templateCheck(param);
            MenuServiceSaveImpl appServiceSave = new MenuServiceSaveImpl();
            return (RestApiServiceData<R>) appServiceSave.execute((RestApiSaveParam) param);
        }
        if (param instanceof RestApiQueryParam) {
            MenuServiceQueryImpl appServiceQuery = new MenuServiceQueryImpl();
            return (RestApiServiceData<R>) appServiceQuery.execute((RestApiQueryParam) param);
        }
        if (param instanceof RestApiDeleteParam) {
            NoCodeTemplateUtil.templateCheck(param);
            MenuDeleteServiceImpl appServiceDelete = new MenuDeleteServiceImpl();
            return (RestApiServiceData<R>) appServiceDelete.execute((RestApiDeleteParam) param);
        }

        throw new RestApiException("请求不支持");
    }

    private static final Log log = LogFactory.getLog(SysMenuServiceImpl.class);
    /**
     * Keys read from each request data map and written into each query row; the children key holds
     * a row's nested child rows.
     */
    private static final String PROP_ID = "id";
    private static final String PROP_NAME = "name";
    private static final String PROP_FORMID = "formId";
    private static final String PROP_FORMNUMBER = "formNumber";
    private static final String PROP_PARENTID = "parentId";
    private static final String PROP_TYPE = "type";
    private static final String PROP_SEQ = "seq";
    private static final String PROP_CHILDREN = "children";
    private static final String PROP_PARAM_IMAGE = "image";
    /**
     * Keys of the map returned by AppMetaServiceHelper.save: a success flag parsed as a boolean,
     * and the error message.
     */
    private static final String KEY_SUCCESS = "success";
    private static final String MESSAGE = "message";
    /**
     * Saves a batch of menus. Rows without an id are created and rows with one update an existing
     * menu; all changes go into one AppMetadata object that is saved once at the end.
     */
    public static class MenuServiceSaveImpl implements SaveRestApiService {
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            // The timing stops before the metadata save, so modelTimeCost leaves out the save
            // itself.
            long startTime = System.currentTimeMillis();
            String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
            // Management permission on the app is checked before the metadata is loaded or any row
            // is touched.
            NoCodePermHelper.verifyManage(appId);
            // Both batches mutate this single object, and inserts run first, so seq numbers
            // computed for later rows see the menus added by earlier ones.
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
            // 将批量创建和批量更新分开处理
            List<Map<String, Object>> insertList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            // 对创建和更新的数据进行分类
            classifyByKey(param, insertList, updateList);
            // 分别处理批量创建
            List<RestApiSaveItemData> insertIds = batchInsert(insertList, appMetadata);
            // 分别处理批量更新
            List<RestApiSaveItemData> updateIds = batchUpdate(updateList, appMetadata);
            // 合并创建与更新的处理结果
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(insertIds, updateIds);
            long modelTimeCost = System.currentTimeMillis() - startTime;
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);
            // The metadata is saved when at least one row succeeded; if every row failed, nothing
            // is written.
            boolean isDirdy = apiSaveResult.getResult().stream().anyMatch(RestApiSaveItemData::isBillStatus);

            if(isDirdy) {
                // 保存应用元数据
                Map<String, Object> saveResult = AppMetaServiceHelper.save(appMetadata);
                // An empty save result counts as success; otherwise a false success flag turns the
                // whole call into a failure carrying the save message, with the per-row results
                // still attached.
                if (saveResult.size() > 0 && !Boolean.parseBoolean(saveResult.get(KEY_SUCCESS).toString())) {
                    return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), saveResult.get(MESSAGE).toString(), response, modelTimeCost);
                }
            }
            // Any failed row makes the call report "operation failed", even though the successful
            // rows were already saved above. An empty data list passes allMatch and returns
            // success without saving.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "操作失败", response, modelTimeCost);
        }

        // 对数据中包含有主键的和没有主键的进行分类
        protected void classifyByKey(
                RestApiSaveParam param,
                List<Map<String, Object>> insertList,
                List<Map<String, Object>> updateList) {
            // Rows keep their request order within each list. The id is cast to String outside any
            // per-row try, so a non-string id throws ClassCastException and aborts the whole
            // request.
            for (Map<String, Object> dataMap : param.getDataList()) {
                String id = (String) dataMap.get(PROP_ID);
                // 如果id为空，表示是创建操作
                if (id == null) {
                    // 将dataMap添加到insertList中
                    insertList.add(dataMap);
                    continue;
                }
                // 如果id存在，表示是更新操作
                dataMap.put(PROP_ID, id);
                // 将dataMap添加到updateList中
                updateList.add(dataMap);
            }
        }

        // 批量创建菜单
        private List<RestApiSaveItemData> batchInsert(
                List<Map<String, Object>> insertList,
                AppMetadata appMetadata) {

            // An empty batch skips executeSave and contributes no results; batchUpdate follows the
            // same rule.
            if (CollectionUtils.isEmpty(insertList)) {
                return Collections.emptyList();
            }
            return executeSave(insertList, true, appMetadata);
        }

        // 批量更新菜单
        private List<RestApiSaveItemData> batchUpdate(
                List<Map<String, Object>> updateList,
                AppMetadata appMetadata) {

            if (CollectionUtils.isEmpty(updateList)) {
                return Collections.emptyList();
            }
            return executeSave(updateList, false, appMetadata);
        }

        // 执行保存菜单
        // 该方法会对sourceDatas中的每个元素进行解析，然后保存到AppMenuElement中
        // 最后将AppMenuElement添加到AppMetadata的appMenus中
        // 如果isInsert为true，则表示是创建操作，否则是更新操作
        protected List<RestApiSaveItemData> executeSave(
                List<Map<String, Object>> sourceDatas,
                boolean isInsert,
                AppMetadata appMetadata) {

            // 构造结果集合
            List<RestApiSaveItemData> results = new ArrayList<>(sourceDatas.size());
            // Reassigned for each row: a fresh URL-friendly id for inserts, the request id for
            // updates. It is also the id reported back for that row.
            String id = null;
            int len = sourceDatas.size();
            for (int i = 0; i < len; i++) {
                // 构造结果对象
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                Map<String, Object> dataMap = sourceDatas.get(i);
                // Any exception inside this block, including a missing or mistyped field, fails
                // only the current row, and the loop goes on with the next one.
                try {
                    // 构造菜单名称
                    String propName = StringUtil.cleanXSSParam((String) dataMap.get(PROP_NAME));
                    // 如果菜单名称长度大于50，则截取前47位并添加...
                    propName = propName.length() > 50 ? (propName.substring(0, 47) + "...") : propName;
                    // The name has been XSS-cleaned and capped at 50 characters: a 60-character
                    // name keeps its first 47 characters plus "...", giving exactly 50. This one
                    // value later becomes caption, name and description.
                    LocaleString name = new LocaleString(propName);

                    // 解析表单id和表单编号
                    Pair<String, String> idAndNumber = parseFormIdAndNumber(dataMap);
                    // When both formId and formNumber are blank, both come back as empty strings
                    // and are written to the menu below, so an update that omits both fields
                    // clears the menu's form binding.
                    String formId = idAndNumber.getKey();
                    String formNumber = idAndNumber.getValue();

                    // 构造菜单元素
                    AppMenuElement appMenuElement = null;
                    // A new menu uses its generated id as its number too. It starts visible
                    // ("true") unless an enabled boolean says otherwise, and gets menu type
                    // "custom" only when the custom flag is true.
                    if (isInsert) {
                        appMenuElement = new AppMenuElement();
                        id = FormMetaUtil.genIdUrlFriendly();
                        appMenuElement.setId(id);
                        appMenuElement.setVisible(Boolean.TRUE.toString());
                        Boolean enabled = (Boolean) dataMap.get("enabled");
                        if (Objects.nonNull(enabled)) {
                            appMenuElement.setVisible(enabled.toString());
                        }
                        appMenuElement.setNumber(id);
                        boolean custom = (boolean) dataMap.getOrDefault("custom", false);
                        if (custom) {
                            appMenuElement.setMenuType("custom");
                        }
                    } else {
                        // An id not present in getMapMenus leaves appMenuElement null. Such a row
                        // then fails either at the parentId check or through the exception handler
                        // when the element is first used.
                        id = (String) dataMap.get(PROP_ID);
                        // 从应用元数据中获取菜单元素
                        appMenuElement = appMetadata.getMapMenus().get(id);
                    }
                    // 解析父菜单id
                    String parentId = parseParentId(dataMap, isInsert, appMetadata);
                    // 如果父菜单id不存在，则设置错误信息
                    if (parentId == null) {
                        // parentId is null here, so the row message ends with "null". The row is
                        // recorded and the menu is left unchanged: an update has set nothing yet,
                        // and an insert is not added.
                        apiSaveData.setBillStatus(false);
                        RestApiSaveRowErrorData rowError = new RestApiSaveRowErrorData();
                        HashSet<String> msg = new HashSet<>(1);
                        msg.add("parentId有误:" + parentId);
                        rowError.setRowMsg(msg);
                        apiSaveData.getErrors().add(rowError);
                        results.add(apiSaveData);
                        continue;
                    }
                    // 如果是更新操作，且菜单名称没有变化，则不需要更新表单名称
                    if (!isInsert && !propName.equalsIgnoreCase(appMenuElement.getName().getLocaleValue())) {
                        // Only an update whose new name differs from the current one, ignoring
                        // case, renames the bound form, and only when a form with that number
                        // exists.
                        if (FormMetadataUtils.existByFormNumber(formNumber)) {
                            // 设置表单名称
                            FormMetadataUtils.setFormName(formId, name, appMenuElement.getMenuType());
                        }
                    }
                    // These fields are overwritten on every successful row, so an update must
                    // resend formId/formNumber and image to keep them; getParameter returns an
                    // empty string when no image key is sent.
                    appMenuElement.setFormNumber(formNumber);
                    appMenuElement.setFormId(formId);
                    // 设置参数
                    appMenuElement.setParameter(getParameter(dataMap));
                    appMenuElement.setCaption(name);
                    appMenuElement.setName(name);
                    appMenuElement.setDescription(name);

                    // This is the resolved parent from parseParentId, for example the app id for a
                    // new top-level menu, while parseSeq below reads the raw request value.
                    appMenuElement.setParentId(parentId);

                    // 解析序号
                    Short seq = parseSeq(dataMap, isInsert, appMetadata);
                    appMenuElement.setSeq(seq);

                    // 添加菜单元素到应用元数据中
                    if (isInsert) {
                        // Only new menus are appended; an update has already changed the existing
                        // element in place. Appending before the next row runs lets parseSeq hand
                        // out increasing numbers to several new siblings in one batch.
                        appMetadata.getAppMenus().add(appMenuElement);
                    }
                    // 设置结果对象的id为菜单元素的id
                    apiSaveData.setId(id);
                    // 设置结果对象的状态为成功
                    apiSaveData.setBillStatus(true);
                } catch (Exception e) {
                    // 如果出现异常，则将异常信息添加到结果对象中
                    apiSaveData.addError(e);
                    // 设置结果对象的状态为失败
                    apiSaveData.setBillStatus(false);
                }
                // Every row yields exactly one result entry, in input order.
                results.add(apiSaveData);
            }
            return results;
        }

        /**
         * 获取参数
         *
         * @param dataMap 包含表单参数的数据映射
         * @return 处理后的参数字符串，如果参数中不包含图片，则返回空字符串
         */
        private String getParameter(Map<String, Object> dataMap) {
            // Wraps only the image value: {"image": "a.png"} becomes a one-key JSON object.
            // Without the key, the parameter becomes an empty string.
            String image = PROP_PARAM_IMAGE;
            if (dataMap.containsKey(image)) {
                Map<String, Object> paramMap = new HashMap<>(1);
                paramMap.put(image, dataMap.get(image));
                return SerializationUtils.toJsonString(paramMap);
            }
            return "";
        }

        /**
         * 解析表单ID和表单编号
         *
         * @param dataMap 包含表单信息的键值对映射
         * @return 包含表单ID和表单编号的键值对对象，如果都不存在则返回两个空字符串
         */
        private Pair<String, String> parseFormIdAndNumber(Map<String, Object> dataMap) {
            // Both values are cast to String, so a non-string value throws and fails the row.
            String formId = (String) dataMap.get(PROP_FORMID);
            String formNumber = (String) dataMap.get(PROP_FORMNUMBER);
            // 根据 formId 和 formNumber 的存在情况返回相应的值
            // 若 formId 和 formNumber 都存在，则直接返回
            if (StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(formNumber)) {
                return new Pair<>(formId, formNumber);
            }

            // 若 formId 和 formNumber 都不存在，则返回空字符串
            if (StringUtils.isBlank(formId) && StringUtils.isBlank(formNumber)) {
                return new Pair<>("", "");
            }

            // 若 formId 不存在，则尝试根据 formNumber 获取 formId，如果获取失败则使用 formNumber 作为 formId
            if (StringUtils.isBlank(formId)) {
                // Only formNumber is given, so its id is looked up. If none is found, the given
                // value is treated as an id and the number is looked up for it: "x" with no form
                // numbered "x" yields ("x", the number of form id "x").
                formId = FormMetaUtil.getFormIdByNumber(formNumber);
                if (StringUtils.isBlank(formId)) {
                    formId = formNumber;
                    formNumber = FormMetaUtil.getFormNumberById(formId);
                    return new Pair<>(formId, formNumber);
                } else {
                    return new Pair<>(formId, formNumber);
                }
            }

            // 若 formNumber 不存在，则尝试根据 formId 获取 formNumber，如果获取失败则使用 formId 作为 formNumber
            if (StringUtils.isBlank(formNumber)) {
                // Mirror case when only formId is given: its number is looked up, and if none is
                // found, the value is treated as a number and the id is resolved for it.
                formNumber = FormMetaUtil.getFormNumberById(formId);
                if (StringUtils.isBlank(formNumber)) {
                    formNumber = formId;
                    formId = FormMetaUtil.getFormIdByNumber(formNumber);
                    return new Pair<>(formId, formNumber);
                } else {
                    return new Pair<>(formId, formNumber);
                }
            }

            return new Pair<>("", "");
        }

        /**
         * 解析父ID，如果parentId为空，则根据是否是新增操作来返回相应的父ID
         *
         * @param dataMap     包含父ID的键值对映射
         * @param isInsert    是否是新增操作
         * @param appMetadata 应用元数据对象
         * @return 返回父ID，父菜单不存在时返回null
         */
        private String parseParentId(Map<String, Object> dataMap, boolean isInsert, AppMetadata appMetadata) {
            // 从dataMap中获取父ID，可能是一个空字符串
            String parentId = (String) dataMap.get(PROP_PARENTID);
            // 如果parentId为空，且为新增操作，则返回应用元数据的ID作为父ID
            if (StringUtils.isBlank(parentId) && isInsert) {
                // The metadata id is the root that top-level menus point to; the query's buildRow
                // picks top-level menus by this same comparison.
                return appMetadata.getId();
            }
            // 如果parentId为空，且为更新操作，则从应用元数据中获取父ID
            if (StringUtils.isBlank(parentId) && !isInsert) {
                // An update with no parentId keeps the menu's current parent, or returns null when
                // the menu id is unknown, which the caller reports as a row error.
                String id = (String) dataMap.get(PROP_ID);
                // 从应用元数据中获取菜单元素
                AppMenuElement appMenuElement = appMetadata.getMapMenus().get(id);

                if (appMenuElement == null) {
                    return null;
                }
                return appMenuElement.getParentId();
            }
            // 从应用元数据中获取父菜单元素
            AppMenuElement parentAppMenuElement = appMetadata.getMapMenus().get(parentId);

            // 如果parentId等于应用的bizappId，则返回parentId
            if (parentId.equalsIgnoreCase(appMetadata.getBizappId())) {
                // The bizapp id is accepted as a parent even though it is not a key of
                // getMapMenus; the comparison ignores case.
                return parentId;
            }
            // 如果父菜单不存在，则返回null
            if (parentAppMenuElement == null) {
                // Any other parent must be an existing menu in this app's metadata.
                return null;
            }
            return parentId;
        }

        /**
         * 解析seq参数
         *
         * @param dataMap     包含seq参数的映射
         * @param isInsert    是否为插入操作
         * @param appMetadata 应用元数据
         * @return 解析后的seq参数
         */
        private Short parseSeq(Map<String, Object> dataMap, boolean isInsert, AppMetadata appMetadata) {
            // Reads the raw request parentId, not the one resolved by parseParentId, so a blank
            // value on insert means top-level here too.
            String parentId = (String) dataMap.get(PROP_PARENTID);
            // 如果包含seq参数，且不为null，则直接转换为short类型并返回
            if (dataMap.containsKey(PROP_SEQ) && dataMap.get(PROP_SEQ) != null) {
                // An explicit seq must arrive as an Integer. A value outside the short range, such
                // as 40000, makes parseShort throw and fails the row.
                Integer seq = (Integer) dataMap.get(PROP_SEQ);
                return Short.parseShort(seq.toString());
            }
            // 如果是插入操作，根据parentId计算seq参数
            if (isInsert) {
                // 如果parentId为空，则计算所有顶级菜单的最大seq加1
                if (StringUtils.isBlank(parentId)) {
                    // Next free number among top-level siblings: existing seqs {1, 2, 5} give 6,
                    // and no siblings give 1. A maximum of 32767 would give 32768, which
                    // parseShort rejects.
                    Set<Short> seqs = appMetadata.getAppMenus().stream()
                            .filter(m -> appMetadata.getId().equalsIgnoreCase(m.getParentId()))
                            .map(AppMenuElement::getSeq)
                            .collect(Collectors.toSet());
                    Short maxSeq = seqs.isEmpty() ? 0 : Collections.max(seqs);
                    int iSeq = maxSeq + 1;
                    return Short.parseShort(Integer.toString(iSeq));
                }
                // 如果parentId不为空，则计算该父级菜单下所有子菜单的最大seq加1
                Set<Short> seqs = appMetadata.getAppMenus().stream()
                        .filter(m -> parentId.equalsIgnoreCase(m.getParentId()))
                        .map(AppMenuElement::getSeq)
                        .collect(Collectors.toSet());
                // Same max-plus-one rule among the children of the given parent, matched ignoring
                // case.
                Short maxSeq = seqs.isEmpty() ? 0 : Collections.max(seqs);
                int iSeq = maxSeq + 1;
                return Short.parseShort(Integer.toString(iSeq));
            }
            // 如果是更新操作，根据id计算seq参数
            String id = (String) dataMap.get(PROP_ID);
            // Updates depend on the menu being present in getMapMenus.
            AppMenuElement appMenuElement = appMetadata.getMapMenus().get(id);
            // 如果parentId不为空，且不等于该菜单的父级菜单id，则计算该父级菜单下所有子菜单的最大seq加1
            if (StringUtils.isNotBlank(parentId) && !parentId.equalsIgnoreCase(appMenuElement.getParentId())) {
                // A move to a different parent (compared ignoring case) places the menu after that
                // parent's current children; an unchanged or blank parentId keeps the existing
                // seq.
                Set<Short> seqs = appMetadata.getAppMenus().stream()
                        .filter(m -> parentId.equalsIgnoreCase(m.getParentId()))
                        .map(AppMenuElement::getSeq)
                        .collect(Collectors.toSet());
                Short maxSeq = seqs.isEmpty() ? 0 : Collections.max(seqs);
                int iSeq = maxSeq + 1;
                return Short.parseShort(Integer.toString(iSeq));
            }
            // 否则直接返回该菜单的seq参数
            return appMenuElement.getSeq();
        }
    }


    /**
     * 菜单查询实现类
     */
    public static class MenuServiceQueryImpl implements QueryRestApiService {
        /**
         * Returns the app's menu tree as nested maps, filtered by the caller's function
         * permissions.
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // Only the filter array from FilterUtil is used. Among those filters, only one on the
            // id property matters, and if there are several, the last one wins.
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            // 根据应用编号获取应用ID
            String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
            // 根据应用ID加载应用元数据
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
            // A missing app is reported as "app no longer exists" before any menu is read.
            if (appMetadata == null) {
                throw new RestApiException("应用已不存在");
            }
            // 初始化应用菜单集合
            List<AppMenuElement> appMenus = new ArrayList<>(10);
            String menuId = null;
            // 遍历过滤器，获取菜单ID
            if (filters != null && filters.length > 0) {
                for (QFilter filter : filters) {
                    if (PROP_ID.equalsIgnoreCase(filter.getProperty())) {
                        menuId = (String) filter.getValue();
                    }
                }
            }
            // 根据菜单ID设置应用菜单集合
            if (StringUtils.isNotBlank(menuId)) {
                // With an id filter, the list holds only that menu, visible or not. Because
                // buildRow looks for roots and children inside this same list, the result is that
                // menu alone when it is top-level, and empty otherwise.
                AppMenuElement appMenuElement = appMetadata.getMapMenus().get(menuId);
                appMenus.add(appMenuElement);
            } else {
                // Without an id, hidden menus are dropped before the tree is built, so their
                // children can no longer be reached from a root and drop out of the tree too.
                List<AppMenuElement> visibleMenus = appMetadata.getAppMenus().stream()
                        .filter(e -> Boolean.TRUE.toString().equalsIgnoreCase(e.getVisible()))
                        .collect(Collectors.toList());
                appMenus.addAll(visibleMenus);
            }
            // 构建查询结果对象
            RestApiQueryResult result = new RestApiQueryResult();
            // 记录查询开始时间
            long startTime = System.currentTimeMillis();
            // 记录查询结束时间
            long endTime = System.currentTimeMillis();
            // 初始化查询结果集
            List<Map<String, Object>> rows = new ArrayList<>(10);
            // 递归构建查询结果集
            buildRow(rows, appMenus, appId, appMetadata, null);
            // 设置查询结果集
            result.setRows(rows);
            // 设置总条数
            try {
                // The count covers top-level rows only, since child rows sit inside their parents'
                // children lists. No paging is applied to rows, so page_no and page_size only
                // shape lastPage: page 1, size 10 and 4 rows give lastPage true.
                int totalCount = rows.size();
                result.setTotalCount(totalCount);
                result.setLastPage(result.getRows().size() < param.getPage_size() || param.getPage_no() * param.getPage_size() >= totalCount);
            } catch (Exception e) {
                // If computing the paging flags throws, lastPage falls back to the size comparison
                // alone and the error is logged at debug level.
                result.setLastPage(result.getRows().size() < param.getPage_size());
                log.debug("查询总数报错", new RestApiException(e));
            }
            // 设置当前页号和每页条数
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            // 构建响应对象
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            // 设置响应数据
            response.setData(result);
            // 记录应用点击日志
            SysLogServiceHelper.clickApp(appId);
            // 返回查询结果
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * 递归构建行数据
         *
         * @param rows         行数据集合
         * @param menuElements 菜单元素集合
         * @param appId        应用ID
         * @param appMetadata  应用元数据
         * @param row          当前行数据
         */
        private void buildRow(List<Map<String, Object>> rows, List<AppMenuElement> menuElements, String appId, AppMetadata appMetadata, Map<String, Object> row) {
            // 如果当前行数据为空，表示需要构建顶级菜单
            if (row == null) {
                // Root call: top-level menus are those whose parentId equals the metadata id. Rows
                // come out in list order, not sorted by seq, and each top row is added only after
                // its subtree is attached.
                List<AppMenuElement> topMenus = menuElements.stream()
                        .filter(m -> appMetadata.getId().equalsIgnoreCase(m.getParentId()))
                        .collect(Collectors.toList());
                // 遍历顶级菜单，构建顶级行数据
                for (AppMenuElement topMenu : topMenus) {
                    // 如果顶级菜单的表单编号为"bas_appstarted"，则跳过
                    if ("bas_appstarted".equalsIgnoreCase(topMenu.getFormNumber())) {
                        // The bas_appstarted entry and its whole subtree are left out.
                        continue;
                    }
                    String formId = topMenu.getFormId();
                    // 检查应用是否为模板应用
                    boolean istemplate = NoCodeTemplateUtil.queryTemplateAppIds().contains(appId);
                    // Menus without a form, such as groups, are listed without a check. A menu
                    // with a form needs checkPermForMenu, and a KDException from the check hides
                    // it after a warning, so a group can appear with no children.
                    if (StringUtils.isNotEmpty(formId) && !istemplate) {
                        try {
                            // 检查权限
                            if (!checkPermForMenu(formId, topMenu)) {
                                continue;
                            }
                        } catch (KDException ex) {
                            log.warn(ex);
                            continue;
                        }
                    }
                    // 构建顶级行数据
                    Map<String, Object> topRow = new HashMap<>(10);
                    topRow.put(PROP_ID, topMenu.getId());
                    topRow.put(PROP_NAME, topMenu.getName().toString());
                    topRow.put(PROP_FORMID, topMenu.getFormId());
                    topRow.put(PROP_FORMNUMBER, topMenu.getFormNumber());
                    topRow.put(PROP_SEQ, topMenu.getSeq());
                    topRow.put(PROP_PARENTID, topMenu.getParentId());
                    topRow.put(PROP_TYPE,topMenu.getMenuType());
                    // The image comes from the JSON that the save service's getParameter stored,
                    // or is an empty string.
                    topRow.put(PROP_PARAM_IMAGE,getParameterImage(topMenu));

                    // 递归构建子菜单行数据
                    buildRow(rows, menuElements, appId, appMetadata, topRow);

                    // 添加顶级行数据到集合中
                    rows.add(topRow);
                }
            } else {
                // 如果当前行数据不为空，表示需要构建子菜单
                String rowId = (String) row.get(PROP_ID);
                // Child call: the direct children of the row are found in the same filtered list
                // and nested under the row's children key; they are never added to rows.
                List<AppMenuElement> childMenus = menuElements.stream()
                        .filter(m -> rowId.equalsIgnoreCase(m.getParentId()))
                        .collect(Collectors.toList());
                // 遍历子菜单，构建子菜单行数据
                for (AppMenuElement childMenu : childMenus) {
                    String formId = childMenu.getFormId();
                    // 检查应用是否为模板应用
                    boolean istemplate = NoCodeTemplateUtil.queryTemplateAppIds().contains(appId);
                    boolean permitted;
                    try {
                        // True when the menu has no form, the app is a template, or
                        // checkPermForMenu passes. That check needs view for custom menus, and any
                        // one of view, input, delete or edit for other menus.
                        permitted = !StringUtils.isNotEmpty(formId) || istemplate || checkPermForMenu(formId, childMenu);
                    } catch (KDException ex) {
                        log.warn(ex);
                        continue;
                    }
                    if (permitted) {
                        // 构建子菜单行数据
                        Map<String, Object> childRow = new HashMap<>(10);
                        childRow.put(PROP_ID, childMenu.getId());
                        childRow.put(PROP_NAME, childMenu.getName().toString());
                        childRow.put(PROP_FORMID, childMenu.getFormId());
                        childRow.put(PROP_FORMNUMBER, childMenu.getFormNumber());
                        childRow.put(PROP_SEQ, childMenu.getSeq());
                        childRow.put(PROP_PARENTID, childMenu.getParentId());
                        childRow.put(PROP_TYPE,childMenu.getMenuType());
                        childRow.put(PROP_PARAM_IMAGE,getParameterImage(childMenu));
                        // The children list is created on first use, so a row with no permitted
                        // children has no children key at all.
                        List<Map<String, Object>> childs = (List<Map<String, Object>>) row.computeIfAbsent(PROP_CHILDREN, k -> new ArrayList<>(10));
                        childs.add(childRow);

                        // 递归构建子菜单行数据
                        buildRow(rows, menuElements, appId, appMetadata, childRow);
                    }
                }
            }
        }

        /**
         * 检查菜单权限
         * @param formId 表单ID
         * @param menu   菜单元素
         * @return       是否有权限
         */
        private boolean checkPermForMenu(String formId, AppMenuElement menu) {
            // 检查菜单类型
            if ("custom".equals(menu.getMenuType())) {
                // 自定义菜单检查查看权限
                return NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId);
            } else {
                // 非自定义菜单检查查看、添加、编辑、删除权限
                return NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId) ||
                        NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.input, formId) ||
                        NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.delete, formId) ||
                        NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.edit, formId);
            }
        }

        /**
         * 获取菜单元素的图片参数
         * @param menu 菜单元素
         * @return 图片参数
         */
        private Object getParameterImage(AppMenuElement menu) {
            // Reverses the save service's getParameter: a parameter {"image":"a.png"} yields
            // "a.png". A blank parameter, a JSON null or a missing image yields an empty string.
            String parameter = menu.getParameter();
            if (StringUtils.isBlank(parameter)) {
                return "";
            }
            Map<String, Object> paramMap = SerializationUtils.fromJsonString(parameter, Map.class);
            if (paramMap == null) {
                return "";
            }
            Object image = paramMap.get(PROP_PARAM_IMAGE);
            return Objects.isNull(image) ? "" : image;
        }
    }

    /**
     * 删除菜单实现类
     */
    public static class MenuDeleteServiceImpl  implements DeleteRestApiService {

        /**
         * Deletes one menu, taking its id from the URL query string.
         */
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            long start = System.currentTimeMillis();
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            // 获取URL参数
            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            // 判断URL中是否包含id参数
            if (httpQueryString == null || !httpQueryString.containsKey(PROP_ID)) {
                long end = System.currentTimeMillis();
                // A missing id fails before any app lookup or permission check.
                return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "url中无id", response, end - start);
            }
            String id = httpQueryString.get(PROP_ID);
            // 根据应用编码获取应用ID
            String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
            // 加载应用元数据
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
            // 根据菜单ID获取菜单元素
            AppMenuElement appMenuElement = appMetadata.getMapMenus().get(id);
            // An unknown id leaves type and formId null. The request still passes the permission
            // and lock checks, then fails inside deleteMenu with "menu not found".
            String type = appMenuElement == null ? null : appMenuElement.getMenuType();
            String formId = appMenuElement == null ? null : appMenuElement.getFormId();
            // 验证管理权限
            NoCodePermHelper.verifyManage(appId);
            // 检查表单锁定状态
            checkProcess(formId);
            // 删除结果列表
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(1);
            // Starts as a success; deleteMenu flips it to false and adds a message when it
            // refuses.
            RestBaseFilterItemData data = new RestBaseFilterItemData();
            data.setBillStatus(true);
            // 删除菜单
            boolean delSuccess = deleteMenu(appMetadata, appMenuElement, data);
            data.setId(id);
            resultsData.add(data);
            long end = System.currentTimeMillis();
            RestApiDeleteResult result = new RestApiDeleteResult();
            // When deleteMenu refuses, the metadata is not saved, so any removals a failed
            // recursion made in memory are discarded.
            if (delSuccess) {
                // 如果表单ID存在，且删除成功，则删除表单发布和规则
                if (StringUtils.isNotEmpty(formId)) {
                    // 业务表单未删除成功，则不删除发布
                    if (data.isBillStatus()) {
                        // Form permissions and rules are removed before the transaction below
                        // opens.
                        deleteFormPublish(formId);
                        RuleServiceHelper.delRules(new String[]{formId});
                    }
                }
                // 开启事务
                try (TXHandle tx = TX.required("SysFormMetaServiceImpl_deletePage")) {
                    try {
                        // 保存应用元数据
                        Map<String, Object> saveResult = AppMetaServiceHelper.save(appMetadata);
                        // As in the save service, an empty save result counts as success.
                        if (saveResult.size() > 0 && !Boolean.parseBoolean(saveResult.get(KEY_SUCCESS).toString())) {
                            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), saveResult.get(MESSAGE).toString(), response, end - start);
                        }
                        // 如果表单ID存在，且删除成功，则删除表单
                        if (StringUtils.isNotEmpty(formId) && data.isBillStatus()) {
                            // 删除表单元数据
                            String deleteErrorMessage = SysFormMetaServiceImpl.FormMetaServiceDeleteImpl.deletePage(formId, appId);
                            // A non-blank error message from the form delete is turned into an
                            // exception, so the transaction is rolled back.
                            if (StringUtils.isNotBlank(deleteErrorMessage)) {
                                throw new RestApiException("delete form error: {}", deleteErrorMessage);
                            }
                            // 删除工作流信息
                            WfProcessDataService.create().deleteWfInfoByEntityNumber(formId);
                        }
                    } catch (Exception e) {
                        tx.markRollback();
                        throw new RestApiException(e.getMessage(), e);
                    }
                }
                // Custom menus also lose their card containers. This runs after the transaction,
                // and deletePage only logs its errors after parsing the id.
                if (StringUtils.isNotEmpty(formId) && type.equals("custom")) {
                    deletePage(formId);
                }
            }
            // With a single item, the counts are 1/0 or 0/1, and the total is fixed at 1.
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setTotalCount(1L);
            result.setResult(resultsData);
            response.setData(result);
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);
        }

        /**
         * 删除页面
         * @param formId 表单ID
         */
        private void deletePage(String formId) {
            // A formId that is not a decimal long throws here, outside the try, and reaches the
            // caller; errors after this point are logged and swallowed.
            QFilter filter = new QFilter("pageid", "=", Long.parseLong(formId));
            try {
                // Card ids are collected from this page's containers; the cards are deleted first,
                // then the containers themselves.
                DynamicObjectCollection cards = QueryServiceHelper.query("bos_nocode_cardcontainer", "pageid", new QFilter[]{filter});
                if (!cards.isEmpty()) {
                    List<Long> list = cards.stream().map(d -> d.getLong("cardid")).collect(Collectors.toList());
                    if (!list.isEmpty()) {
                        QFilter f = new QFilter("cardid", "in", list);
                        DeleteServiceHelper.delete("bos_nocode_card", new QFilter[]{f});
                    }
                    DeleteServiceHelper.delete("bos_nocode_cardcontainer", new QFilter[]{filter});
                }
            } catch (Exception e) {
                log.warn(e);
            }
        }

        /**
         * 检查表单锁定状态
         * @param formId 表单ID
         */
        private void checkProcess(String formId) {
            // Nothing is checked for menus without a form, or for forms whose entity type lacks
            // the lock-status property.
            if (StringUtils.isEmpty(formId)) {
                return;
            }
            if (!NcEntityTypeUtil.existProperty(EntityMetadataCache.getDataEntityType(formId), WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY)) {
                return;
            }
            // Loads id and lock status for every record of the form; the first locked record
            // aborts the delete with "process locked, cannot delete".
            DynamicObjectCollection query = QueryServiceHelper.query(formId, "id," + WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY, null);
            for (DynamicObject dynamicObject : query) {
                if(Objects.equals(dynamicObject.getString(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY),WfConsts.WfLockStatusEnum.LOCKED.getCode())){
                    throw new RestApiException("流程锁定中，不可删除");
                }
            }
        }

        /**
         * 删除表单发布
         * @param formId 表单ID
         */
        private static void deleteFormPublish(String formId) {
            // Passing the form with an empty set clears its applied permissions. Any reported
            // errors are joined with commas and thrown, which stops the delete before the metadata
            // is saved.
            PermResult result = NoCodePermissionServiceHelper.deleteAppliedPerm(Maps.of(formId, Collections.emptySet()));
            if (!result.getErrors().isEmpty()) {
                throw new RestApiException(String.join(",", result.getErrors()));
            }
            try {
                // The form's authorization rows are removed with direct SQL on the sys route; a
                // failure here is logged at debug level and does not stop the delete.
                String sql = "delete from t_nocode_form_auth where fformid =?";
                Object[] params = new Object[]{formId};
                DB.update(DBRoute.of("sys"), sql, params);
            } catch (Exception e) {
                log.debug("删除表单授权记录失败", e);
            }
        }

        /**
         * 删除菜单
         * @param appMetadata 应用元数据
         * @param appMenuElement 菜单元素
         * @param data 删除结果
         * @return 是否删除成功
         */
         public static boolean deleteMenu(AppMetadata appMetadata, AppMenuElement appMenuElement, RestBaseFilterItemData data) {
            // A null menu is the not-found case reported to the caller. Otherwise the menu is
            // removed from getAppMenus only after all its descendants have been removed.
            if (appMenuElement == null) {
                data.setBillStatus(false);
                data.getErrors().add("找不到对应菜单");
                return false;
            }
            // Only direct children are gathered here; deeper levels are reached through the
            // recursive call.
            List<AppMenuElement> childs = appMetadata.getAppMenus().stream().filter(
                    m -> appMenuElement.getId().equalsIgnoreCase(m.getParentId())).collect(Collectors.toList());
            while (childs != null && !childs.isEmpty()) {
                AppMenuElement currAppMenuEle = childs.get(0);
                // A child bound to a form blocks the delete of the whole group, at any depth,
                // because each recursion level repeats this check; the menu passed in may itself
                // have a form.
                if (StringUtils.isNotBlank(currAppMenuEle.getFormId())) {
                    data.setBillStatus(false);
                    data.getErrors().add(ResManager.LoadKDString("分组下面存在表单，请移出或删除表单后再删除分组","SysMenuServiceImpl_1"));
                    return false;
                }
                boolean delSucess = deleteMenu(appMetadata, currAppMenuEle, data);
                if (!delSucess) {
                    // A failure deeper down is passed straight up. Menus already removed from
                    // getAppMenus stay removed in memory, which execute discards by not saving.
                    return false;
                }
                // Dropping the child from the local list moves the loop on; the recursive call has
                // already removed it from the metadata.
                childs.remove(currAppMenuEle);
            }
            appMetadata.getAppMenus().remove(appMenuElement);
            return true;
        }

    }

}
