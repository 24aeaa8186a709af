/*
 * Serves the no-code form-metadata REST endpoints, choosing a handler by the concrete parameter
 * type. Save requests create forms in one of three ways: blank, from a template record, or copied
 * from an existing form. Query requests either list bos_formmeta records enriched with app, image,
 * design and optional metadata, or, when the URL names business buttons, return the visible
 * business buttons of one record. Delete requests remove the matched forms one by one. Each
 * handler gives every input row its own status object, and the overall response reports success
 * only when every row succeeded.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DesignerData;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.constant.TemplateTypeEnum;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.mservice.NoCodeRefBillTableService;
import kd.bos.nocode.mservice.NoCodeRuleService;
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
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.sys.helper.MenuServiceHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.NoCodeBizButtonUtils;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * Dispatcher. Each call builds a fresh nested handler, so nothing is kept between requests; save
 * and delete run the template check first, query does not.
 */
public class SysFormMetaServiceImpl {

    /**
     * Key of the optional menu definition, read both from incoming data rows and from the
     * parameter map passed to createModel.
     */
    public static final String MENU_INFO = "menuInfo";
    public static final String CUSTOM = "custom";
    /**
     * URL substring that sends a query to the business-button handler instead of the form list.
     */
    public static final String BIZ_BUTTONS ="bizbuttons";

    @SuppressWarnings("unchecked")
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        if (param instanceof RestApiSaveParam) {
            NoCodeTemplateUtil.templateCheck(param);
            FormMetaServiceSaveImpl formMetaServiceSave = new FormMetaServiceSaveImpl();
            return (RestApiServiceData<R>) formMetaServiceSave.execute((RestApiSaveParam) param);
        }
        if (param instanceof RestApiQueryParam) {
            // 优先判断是否重定向到业务按钮
            if(param.getRequest().getUrl().contains(BIZ_BUTTONS)){
                FormBizButtonsMetaQueryImpl formBizButtonsQuery = new FormBizButtonsMetaQueryImpl();
                return (RestApiServiceData<R>) formBizButtonsQuery.execute((RestApiQueryParam) param);
            }
            FormMetaServiceQueryImpl formMetaServiceQuery = new FormMetaServiceQueryImpl();
            return (RestApiServiceData<R>) formMetaServiceQuery.execute((RestApiQueryParam) param);
        }
        if (param instanceof RestApiDeleteParam) {
            NoCodeTemplateUtil.templateCheck(param);
            FormMetaServiceDeleteImpl formMetaServiceDelete = new FormMetaServiceDeleteImpl();
            return (RestApiServiceData<R>) formMetaServiceDelete.execute((RestApiDeleteParam) param);
        }
        // Any parameter type other than save, query or delete ends here.
        throw new RestApiException("请求不支持");
    }

    private static final Log log = LogFactory.getLog(SysFormMetaServiceImpl.class);
    protected static final String MODEL_TYPE = "modelType";
    protected static final String NAME = "name";
    /**
     * Used when a save row has a blank name, and when the request carries no data list at all.
     */
    protected static final String DEFAULT_NAME = "未命名表单";
    protected static final String NUMBER = "number";
    private static final String ID = "id";
    private static final String ID2 = "Id";
    private static final String ENTITY_ID = "EntityId";
    private static final String NO_CODE_DESIGNER_DATA_SERVICE = "nocode_DesignerDataService";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String MESSAGE = "message";
    private static final String BOD_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    /**
     * Substring looked for in exception messages; when present, the message is wrapped with text
     * naming the form number.
     */
    private static final String DUPLICATEENTRY = "Duplicate entry";
    private static final String BIZ_APPID = "bizappid";
    private static final String TEMPLATEID = "templateId";
    private static final String BIZAPP = "bizapp";
    private static final String BIZUNIT = "bizunit";
    private static final String FORM = "form";
    private static final String FORM_META = "formmeta";
    private static final String DESIGN_SETTING = "Setting";
    private static final String DESIGN_SETTING_L = "setting";
    private static final String BACK_IMAGE = "BackImage";
    private static final String BACK_IMAGE_L = "backImage";
    private static final String ENTITY_META = "entitymeta";
    private static final String ITEMS = "Items";
    /**
     * Key on the first entity item; creation sets it to "t_nc_" followed by the form number.
     */
    private static final String TABLE_NAME = "TableName";

    /**
     * Creates forms. Each data row yields one RestApiSaveItemData whose bill status and error list
     * carry that row's outcome.
     */
    public static class FormMetaServiceSaveImpl implements SaveRestApiService {

        private static final String BIZAPPID = "bizappid";
        private static final String KEY_BIZUNITID = "bizunitid";
        private static final String PARENTID = "parentId";

        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam restApiSaveParam) {
            // The app number from the request is turned into an app id, and manage permission on
            // that app is verified before any work.
            String appId = BizAppServiceHelp.getAppIdByAppNumber(restApiSaveParam.getAppNumber());
            NoCodePermHelper.verifyManage(appId);
            long startTime = System.currentTimeMillis();

            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            // The menu-count check runs before anything is created. A non-blank message fails the
            // whole request with an empty response.
            String sError = FormMetaUtil.checkMenuCount();
            if (StringUtils.isNotBlank(sError)) {
                return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), sError, response,
                    System.currentTimeMillis() - startTime);
            }

            List<RestApiSaveItemData> saveItemDatas = getSaveItemDatas(restApiSaveParam, appId);
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(saveItemDatas);
            // The cost is measured once all rows are processed, before the overall status is
            // decided.
            long modelTimeCost = System.currentTimeMillis() - startTime;
            response.setData(apiSaveResult);

            // One failed row is enough to turn the whole response into a DATA_INVALID failure,
            // while the per-row results still list every row.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "操作失败", response, modelTimeCost);
        }

        private List<RestApiSaveItemData> getSaveItemDatas(RestApiSaveParam restApiSaveParam, String appId) {
            List<RestApiSaveItemData> saveItemDatas = new ArrayList<>(10);
            // With no data list, exactly one blank form is created under the default name, and the
            // generated id also serves as its number.
            if (restApiSaveParam.isEmptyOfDataList()) {
                RestApiSaveItemData saveItemData = new RestApiSaveItemData();
                // 空白模式 新建或自定义模式
                Map<String, Object> parameters = new HashMap<>(10);
                String id = FormMetaUtil.genIdUrlFriendly();
                parameters.put(NAME, DEFAULT_NAME);
                parameters.put(ID, id);
                parameters.put(BIZAPPID, appId);
                this.createModel(parameters, saveItemData);
                saveItemDatas.add(saveItemData);
            } else {
                for (Map<String, Object> dataMap : restApiSaveParam.getDataList()) {
                    // A non-empty sourceFormId selects copy mode. Otherwise the row creates a
                    // blank form, or a template form when templateId is present.
                    String sourceFormId = (String) dataMap.get("sourceFormId");
                    RestApiSaveItemData saveItemData = new RestApiSaveItemData();
                    String name = (String) dataMap.get(NAME);
                    if (StringUtils.isBlank(name)) {
                        name = DEFAULT_NAME;
                    }
                    if (StringUtils.isNotEmpty(sourceFormId)) {
                        // 复制模式
                        doCopy(sourceFormId, saveItemData, name, dataMap);
                    } else {
                        // 空白模式 新建或自定义模式
                        Map<String, Object> parameters = new HashMap<>(10);
                        String number = null;
                        // innerFormNumber lets the caller fix the form number; without it, a new
                        // URL-friendly id is generated.
                        if (dataMap.containsKey("innerFormNumber")) {
                            number = (String) dataMap.get("innerFormNumber");
                        } else {
                            number = FormMetaUtil.genIdUrlFriendly();
                        }
                        name = StringUtil.cleanXSSParam(name);
                        // Names over 50 characters keep their first 47 characters plus "...". A
                        // 60-character name therefore becomes 47 + 3 = 50 characters.
                        parameters.put(NAME, name.length() > 50 ? name.substring(0, 47) + "..." : name);
                        parameters.put(ID, number);
                        parameters.put(BIZAPPID, appId);
                        if (dataMap.containsKey(TEMPLATEID)) {
                            parameters.put(TEMPLATEID, dataMap.get(TEMPLATEID));
                        }
                        if (dataMap.containsKey("enabled")) {
                            parameters.put("enabled", dataMap.get("enabled"));
                        }
                        parameters.put(MENU_INFO, dataMap.get(MENU_INFO));
                        // Only a "type" equal to "custom" makes createModel use the dynamic form
                        // model; a missing type defaults to "" and so gives false.
                        parameters.put(CUSTOM, dataMap.getOrDefault("type", "").equals(CUSTOM));
                        this.createModel(parameters, saveItemData);
                    }
                    saveItemDatas.add(saveItemData);
                }
            }
            return saveItemDatas;
        }


        /**
         * Two passes over the entity items. The first finds NoCodeRefBillTable items whose
         * SourceForm is "1" (a missing value counts as "2"), records their keys and blanks
         * BillEntityIdEx. The second blanks both entity-id fields of NoCodeMulRefBillField items
         * that point at one of those keys, so it needs the complete key list. For example, table
         * "t1" with SourceForm "1" clears a field referring to "t1" but leaves one referring to
         * "t2". Returns whether any such table was found.
         */
        private boolean resetInnerTable(Map<String, Object> content) {

            boolean containInnerForm = false;
            Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
            List<Map<String, Object>> items = (List<Map<String, Object>>) entityMeta.get("Items");
            List<String> innerTableKeys = new ArrayList<>(10);
            for (Map<String, Object> item : items) {
                String itemType = (String) item.get("_Type_");
                if ("NoCodeRefBillTable".equals(itemType)) {
                    String sourceForm = item.get("SourceForm") == null ? "2"
                        : (String) item.get("SourceForm");
                    if ("1".equals(sourceForm)) {
                        containInnerForm = true;
                        innerTableKeys.add(item.get("Key").toString());
                        item.put("BillEntityIdEx", "");
                    }
                }
            }

            for (Map<String, Object> item : items) {
                String itemType = (String) item.get("_Type_");
                if ("NoCodeMulRefBillField".equals(itemType)) {
                    String refTableKey =
                        item.get("RefTableKey") == null ? null : item.get("RefTableKey").toString();
                    if (innerTableKeys.contains(refTableKey)) {
                        item.put("BillEntityIdEx", "");
                        item.put("BillEntityId", "");
                    }
                }
            }
            return containInnerForm;
        }

        private void doCopy(String sourceFormId, RestApiSaveItemData saveItemData, String name, Map<String, Object> dataMap) {
            // 复制模式
            String bizAppId = FormMetaUtil.getAppIdByFormId(sourceFormId);
            NoCodePermHelper.verifyManage(bizAppId);
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
            Map<String, Object> copyFormParameterMap = getCopyFormParameterMap(sourceFormId, name, appMetadata);
            NoCodeDesignerData noCodeDesignerData = new NoCodeDesignerData();
            // createBlankModel receives the copy parameters (srcFormId, isCopy). The content's
            // temporary id is then replaced in the content, in the form meta's Id and EntityId,
            // and in the entity meta, so all three agree on the new number.
            Map<String, Object> content = noCodeDesignerData.createBlankModel(copyFormParameterMap);
            String number = (String) copyFormParameterMap.get("id");
            content.put("id", number);
            Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
            formMeta.put("Id", number);
            formMeta.put("EntityId", number);
            Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
            entityMeta.put("Id", number);
            // Inner tables must be reset before generateRefBill reads the content.
            boolean containInnerForm = resetInnerTable(content);
            NoCodeRefBillTableService refBillTableService =
                (NoCodeRefBillTableService) ServiceFactory.getService("NoCodeRefBillTableService");
            Map<String, Object> refBillMap = new HashMap<>(16);
            if (containInnerForm) {
                // The referenced bill tables are generated before the transaction opens, and their
                // table-name map is handed to the designer data used for the later save.
                refBillMap = refBillTableService.generateRefBill(content, null);
                if (refBillMap != null && refBillMap.containsKey("tableNames")) {
                    Map<String, String> tableNameMap = (Map<String, String>) refBillMap.get("tableNames");
                    noCodeDesignerData.setTableNameMap(tableNameMap);
                }
            }

            // An explicit success=false from table generation ends the copy here without adding
            // any error to saveItemData.
            if (refBillMap != null && refBillMap.containsKey(SUCCESS) && !(Boolean) refBillMap.get(SUCCESS)) {
                return;
            }

            // Everything from relation rewriting to rule copying shares this named transaction,
            // and a caught exception marks it for rollback.
            try (TXHandle tx = TX.required("nocode_DesignerDataService")) {
                try {
                    // 替换模型内部关系
                    this.replaceRelationInfo(content);
                    // 设置实体表名
                    List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get(ITEMS);
                    Map<String, Object> noCodeBillEntity = entityItems.get(0);
                    // Only the first entity item gets a table name. A number "abc" gives
                    // "t_nc_abc".
                    noCodeBillEntity.put(TABLE_NAME, String.format("%s%s", "t_nc_", number));
                    // 保存设计器元数据
                    content.put("fromTemplate", true);
                    // The fromTemplate flag is also set on copied content before the designer
                    // save.
                    Map<String, Object> result = noCodeDesignerData.save(content);
                    boolean isSuccess = (boolean) result.get(SUCCESS);
                    String targetFormId = (String) content.get(ID);
                    String menuId = "";
                    if (isSuccess) {
                        // 建立表单和应用的关系
                        try (TXHandle h = TX.required()) {
                            final DynamicObject dObject =
                                BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                            dObject.set(BIZAPP, copyFormParameterMap.get("bizappid"));
                            dObject.set(BIZUNIT, copyFormParameterMap.get("bizunitid"));
                            dObject.set(FORM, targetFormId);
                            SaveServiceHelper.save(new DynamicObject[] {dObject});
                        }
                        Map<String, Object> menuInfo = (Map<String, Object>) dataMap.get(MENU_INFO);
                        if (MapUtils.isNotEmpty(menuInfo)) {
                            // menuId stays "" when the row carries no menu info, and that value is
                            // still put into the extra data.
                            menuId = saveMenuInfo(name, targetFormId, appMetadata, menuInfo);
                        }
                        // 复制表单后，复制表单下配置的规则
                        NoCodeRuleService ruleService = (NoCodeRuleService) ServiceFactory.getService("NoCodeRuleService");
                        // Rules are copied from source to target only after the form and its app
                        // link are saved.
                        ruleService.copyRules(sourceFormId,targetFormId);
                        // 返回结果
                        result.put(ID, targetFormId);
                        saveItemData.setId(targetFormId);
                        saveItemData.setNumber(targetFormId);
                        saveItemData.setBillStatus(true);
                        saveItemData.getExtra().put("menuId", menuId);
                    } else {
                        saveItemData.setBillStatus(false);
                        RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                        HashSet<String> msgs = new HashSet<>(1);
                        // Only the first reported error message is surfaced for the row.
                        msgs.add(((ArrayList<ErrorInfo>) result.get("errors")).get(0).getError());
                        restApiSaveRowErrorData.setRowMsg(msgs);
                        saveItemData.getErrors().add(restApiSaveRowErrorData);
                        return;
                    }
                } catch (Exception exception) {
                    // Any exception during the copy marks the transaction for rollback and reports
                    // a fixed localized message that points to the log.
                    log.warn(exception);
                    tx.markRollback();
                    saveItemData.setBillStatus(false);
                    String msg = ResManager.loadKDString("创建失败，请查看日志调用链", "PageBuilder_8", "bos-devportal-plugin", new Object[0]);
                    RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                    HashSet<String> msgs = new HashSet<>(1);
                    msgs.add(msg);
                    restApiSaveRowErrorData.setRowMsg(msgs);
                    saveItemData.getErrors().add(restApiSaveRowErrorData);
                }
            }
            // Runs after the transaction has closed. It is reached on success and after a caught
            // exception, but not after a failed designer save, which returns early.
            if (containInnerForm) {
                refBillTableService.saveRefTableMetas(content, refBillMap);
            }
        }

        /**
         * 复制表单时替换业务按钮的内部关联
         */
        private void replaceRelationInfo(Map<String, Object> content) {
            // Walks the form items and rewrites only NoCodeBizButtonAp entries.
            Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
            List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get(ITEMS);
            items.forEach(item -> {
                String type = (String)item.get("_Type_");
                if(NoCodeBizButtonAp.class.getSimpleName().equals(type)){
                    // 清空触发流程
                    item.put("TriggerProcess", "");
                    String operationType = (String) item.get("OperationType");
                    String inputForm = (String)item.get("InputForm");
                    // 打开的表单为本表单时，替换为新表单
                    if(Objects.equals(operationType, "2") && inputForm.startsWith("$")){
                        // For an OperationType "2" button whose InputForm starts with "$", the
                        // part before the first dot is the form reference. "$old.f1" with new id
                        // "new" becomes "$new.f1", and a bare "$old" becomes "$new".
                        int firstDotIndex = inputForm.indexOf(".");
                        if(firstDotIndex == -1){
                            item.put("InputForm", "$"+content.get(ID));
                        }else{
                            String formId = inputForm.substring(0, firstDotIndex);
                            // String.replace swaps every occurrence of the prefix in inputForm,
                            // not just the leading one.
                            inputForm = inputForm.replace(formId, "$"+content.get(ID));
                            item.put("InputForm", inputForm);
                        }
                    }
                }
            });
        }

        private Map<String, Object> getCopyFormParameterMap(String sourceFormId, String name,
                                                            AppMetadata appMetadata) {
            // Builds the parameters for a copy. The new id is generated here and read back by
            // doCopy as the form number.
            String bizAppId = FormMetaUtil.getAppIdByFormId(sourceFormId);
            AbstractMetadata meta = MetadataDao.readMeta(sourceFormId, MetaCategory.Form);
            // The app's first function packet is treated as the business unit, so the app needs at
            // least one packet.
            AppFunctionPacketElement appFunctionPacketElement =
                (AppFunctionPacketElement) appMetadata.getAppFunctionPackets().get(0);
            String bizUnitId = appFunctionPacketElement.getId();
            String targetFormId = FormMetaUtil.genIdUrlFriendly();
            Map<String, Object> map = new HashMap<>();
            map.put(BIZAPPID, bizAppId);
            map.put(KEY_BIZUNITID, bizUnitId);
            map.put(MODEL_TYPE, "NoCodeModel");
            map.put(ID, targetFormId);
            map.put(NAME, name);
            map.put("srcFormId", sourceFormId);
            map.put("islayout", Boolean.FALSE);
            // entityId and srcFormId both name the source form, and isCopy marks the blank-model
            // call as a copy.
            map.put("entityId", sourceFormId);
            map.put("isCopy", Boolean.TRUE);
            // The parent id is read from the source form's stored metadata.
            map.put(PARENTID, meta.getParentId());
            return map;

        }

        /**
         * Builds, saves and registers one new form, recording the outcome in saveItemData;
         * parameters must carry the id, app id and name, and may carry template, menu and custom
         * flags.
         */
        public void createModel(Map<String, Object> parameters, RestApiSaveItemData saveItemData) {

            String bizAppId = (String) parameters.get(BIZAPPID);
            // The id parameter holds the form number, which becomes both the form id and the
            // table-name suffix.
            String number = (String) parameters.get(ID);// id传入使用number
            boolean custom = (Boolean) parameters.getOrDefault(CUSTOM, false);
            // 自定义模式使用动态表单模型
            if (custom) {
                parameters.put(MODEL_TYPE, "DynamicFormModel");
            } else {
                parameters.put(MODEL_TYPE, "NoCodeModel");
            }
            try (TXHandle tx = TX.required("nocode_DesignerDataService")) {
                try {
                    // 从模板创建,加载模板生成新的模型实例
                    Map<String, Object> content = null;
                    Map<String, Object> saveResult = null;
                    NoCodeDesignerData designerData = new NoCodeDesignerData();
                    boolean fromTemplate = false;
                    // fromTemplate becomes true whenever a template id is given, even if
                    // createFromTemplate finds no template and returns null. In that case a blank
                    // model is built below but is still saved through the template route.
                    if (parameters.get(TEMPLATEID) != null) {
                        content = createFromTemplate(parameters, content, designerData, bizAppId);
                        fromTemplate = true;
                    }

                    if (content == null) {// 空白模型
                        content = designerData.createBlankModel(parameters);
                    }

                    // 把临时表单Id替换为真实表单Id.
                    content.put(ID, number);
                    Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
                    formMeta.put("Id", number);
                    formMeta.put("EntityId", number);
                    Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
                    entityMeta.put("Id", number);
                    // 设置实体表名
                    if (!custom) {
                        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get(ITEMS);
                        Map<String, Object> noCodeBillEntity = entityItems.get(0);
                        noCodeBillEntity.put(TABLE_NAME, String.format("%s%s", "t_nc_", number));
                    }
                    // 保存设计器元数据
                    if (fromTemplate) {
                        content.put("fromTemplate", true);
                        saveResult = designerData.save(content, true, false);
                    } else {
                        if (custom) {
                            // 创建自定义元数据
                            DesignerData d = new DesignerData();
                            saveResult = d.save(content);
                        } else {
                            saveResult = designerData.save(content, false, false);
                        }
                    }

                    // A save is treated as failed only when the result exists, its success value
                    // is exactly Boolean.FALSE and an error list is present. A null result, a
                    // missing success flag, or success=false without errors all take the success
                    // branch.
                    if (saveResult == null || saveResult.get(SUCCESS) == null
                        || !Boolean.FALSE.equals(saveResult.get(SUCCESS))
                        || saveResult.get(ERRORS) == null) {
                        // 建立表单和应用的关系
                        String formId = (String) content.get(ID);
                        // The business unit is the app's first function packet. The unit-relation
                        // record links app, unit and the new form.
                        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
                        AppFunctionPacketElement appFunctionPacketElement =
                            (AppFunctionPacketElement) appMetadata.getAppFunctionPackets().get(0);
                        String bizUnitId = appFunctionPacketElement.getId();

                        final DynamicObject dObject =
                            BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                        dObject.set(BIZAPP, bizAppId);
                        dObject.set(BIZUNIT, bizUnitId);
                        dObject.set(FORM, formId);
                        SaveServiceHelper.save(new DynamicObject[] {dObject});
                        // 保存菜单
                        Map<String, Object> menuInfo = (Map<String, Object>) parameters.get(MENU_INFO);
                        // enabled is copied into the menu only when both the flag and a menu map
                        // are present.
                        if(parameters.containsKey("enabled") && menuInfo != null){
                            menuInfo.put("enabled", parameters.get("enabled"));
                        }
                        // The menu takes the form name, including any truncation applied by the
                        // caller.
                        String name = (String)parameters.get(NAME); // 菜单名与表单名一致
                        if (MapUtils.isNotEmpty(menuInfo)) {
                            menuInfo.put(CUSTOM, custom);
                            saveMenuInfo(name, formId, appMetadata, menuInfo);
                        }
                        // Id and number end up equal here, because the content id was set to the
                        // number above.
                        saveItemData.setId(formId);
                        saveItemData.setNumber(number);
                        saveItemData.setBillStatus(true);
                    } else {
                        saveItemData.setBillStatus(false);
                        RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                        HashSet<String> msgs = new HashSet<>(1);
                        msgs.add(((ArrayList<ErrorInfo>) saveResult.get(ERRORS)).get(0).getError());
                        restApiSaveRowErrorData.setRowMsg(msgs);
                        saveItemData.getErrors().add(restApiSaveRowErrorData);
                        return;
                    }
                } catch (NullPointerException exception) {
                    log.warn(exception);
                    tx.markRollback();
                    saveItemData.setBillStatus(false);
                    String msg = ResManager.loadKDString("创建失败，请查看日志调用链", "PageBuilder_8", BOD_DEVPORTAL_PLUGIN, new Object[0]);
                    if (msg.contains(DUPLICATEENTRY)) {
                        msg = ResManager.loadKDString("该表单编码【", "PageBuilder_4", BOD_DEVPORTAL_PLUGIN, new Object[0]) + number
                            + ResManager.loadKDString("】在运行期表中存在垃圾元数据，请先手动清除。详情：", "PageBuilder_5",
                            BOD_DEVPORTAL_PLUGIN, new Object[0]) + msg;
                    }
                    RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                    HashSet<String> msgs = new HashSet<>(1);
                    msgs.add(msg);
                    restApiSaveRowErrorData.setRowMsg(msgs);
                    saveItemData.getErrors().add(restApiSaveRowErrorData);
                } catch (Exception e) {
                    log.warn(e);
                    tx.markRollback();
                    saveItemData.setBillStatus(false);

                    String msg = e.getMessage();
                    if (e.getMessage().contains(DUPLICATEENTRY)) {
                        msg = ResManager.loadKDString("该表单编码【", "PageBuilder_4", BOD_DEVPORTAL_PLUGIN, new Object[0]) + number
                            + ResManager.loadKDString("】在运行期表中存在垃圾元数据，请先手动清除。详情：", "PageBuilder_5",
                            BOD_DEVPORTAL_PLUGIN, new Object[0]) + msg;
                    }
                    RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                    HashSet<String> msgs = new HashSet<>(1);
                    msgs.add(msg);
                    restApiSaveRowErrorData.setRowMsg(msgs);
                    saveItemData.getErrors().add(restApiSaveRowErrorData);
                }
            }
            // 从模板创建时复制模板表单的规则
            if (parameters.get(TEMPLATEID) != null) {
                Object templateid = parameters.get(TEMPLATEID);
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(templateid,
                    "bos_nocode_templateconfig");
                if (dy != null) {
                    String src = dy.getString("formid");
                    NoCodeRuleService ruleService = (NoCodeRuleService) ServiceFactory.getService("NoCodeRuleService");
                    String type = dy.getString("type");
                    TemplateTypeEnum.getByCode(type).ifPresent(templateType -> {
                        ruleService.copyRules(src, number, templateType);
                    });
                }
            }
        }

        /**
         * 保存菜单信息
         *
         * @return 菜单id
         */
        public String saveMenuInfo(String formName, String formId, AppMetadata appMetadata,
                                   Map<String, Object> menuInfo) {
            // 保存菜单
            if (MapUtils.isEmpty(menuInfo)) {
                throw new RestApiException("菜单信息不能为空");
            }
            // Changes the caller's map: formId and name are overwritten so the menu points at, and
            // is named after, the form.
            menuInfo.put("formId", formId);
            menuInfo.put(NAME,formName); // 菜单名与表单名一致
            List<Map<String, Object>> sourceList = new ArrayList<>(1);
            sourceList.add(menuInfo);
            // The menu is saved as a one-element list, and only the first returned item is read.
            final RestApiSaveItemData saveMenuItemData = (RestApiSaveItemData)
                new SysMenuServiceImpl.MenuServiceSaveImpl().executeSave(sourceList, true, appMetadata).get(0);
            if (Objects.isNull(saveMenuItemData)) {
                throw new RestApiException("保存菜单异常");
            }
            if (!saveMenuItemData.isBillStatus()) {
                // When the menu row failed, all its row messages are joined with commas into the
                // thrown exception.
                String errMsg = saveMenuItemData.getErrors().stream().flatMap(e -> e.getRowMsg().stream())
                    .collect(Collectors.joining(","));
                throw new RestApiException("保存菜单异常: " + errMsg);
            }
            // The app metadata passed to executeSave is then saved as a whole. An empty result map
            // is accepted; otherwise success must parse as true, or its message is thrown.
            final Map<String, Object> saveMenuResult = AppMetaServiceHelper.save(appMetadata);
            if (saveMenuResult.size() > 0 && !Boolean.parseBoolean(saveMenuResult.get(SUCCESS).toString())) {
                throw new RestApiException(saveMenuResult.get("message").toString());
            }
            return saveMenuItemData.getId();
        }

        /**
         * Builds design content from a template record. The template form's designer metadata is
         * loaded in the request language and turned into a new form meta under the new number,
         * with the template flag cleared and the key, name and app set. The meta is then built
         * into design content in zh_CN. When the record is missing, the content argument comes
         * back unchanged.
         */
        private Map<String, Object> createFromTemplate(Map<String, Object> parameters, Map<String, Object> content,
                                                       NoCodeDesignerData designerData, String bizAppId) {
            Object templateid = parameters.get(TEMPLATEID);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(templateid,
                "bos_nocode_templateconfig");
            if (dy != null) {
                String formid = dy.getString("formid");
                Map<String, Object> metadata =
                    MetadataDao.loadDesignerMetadata(formid, (String) RequestContext.get().getLang().toString());
                // 模板加载后，生成模型
                String number = (String) parameters.get(ID);
                FormMetadata formMeta = designerData.generateTemplateMeta(metadata, number);
                formMeta.getEntityMetadata().getRootEntity().setTemplate(false);
                // 处理名称
                String key = (String) parameters.get(ID);
                Object objName = parameters.get(NAME);
                LocaleString name = null;
                // The name is used as-is when it is a LocaleString, copied locale by locale from
                // an OrmLocaleValue, and otherwise treated as a zh_CN string.
                if (objName instanceof LocaleString) {
                    name = (LocaleString) objName;
                } else if (objName instanceof OrmLocaleValue) {
                    Map<String, String> localNameMap = new HashMap<>(16);
                    for (String loId : ((OrmLocaleValue) objName).keySet()) {
                        localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
                    }
                    name = LocaleString.fromMap(localNameMap);
                } else {
                    name = new LocaleString("zh_CN", (String) objName);
                }
                formMeta.setKey(key);
                formMeta.setName(name);
                setUpAppId(bizAppId, formMeta);
                content = formMeta.buildDesignMeta("zh_CN");
                Map<String, Object> em = (Map<String, Object>) content.get("entitymeta");
                List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get(ITEMS);
                Map<String, Object> noCodeBillEntity = entityItems.get(0);
                // The template's table name is removed from the first entity item and from the
                // first form item, so the template's table is not carried over; createModel then
                // sets the entity table name for non-custom forms.
                noCodeBillEntity.remove(TABLE_NAME);
                Map<String, Object> fm = (Map<String, Object>) content.get("formmeta");
                List<Map<String, Object>> fromItems = (List<Map<String, Object>>) fm.get(ITEMS);
                Map<String, Object> noCodeBillForm = fromItems.get(0);
                noCodeBillForm.remove(TABLE_NAME);
            } else {
                log.debug("template:" + templateid + "not found");
            }
            return content;
        }

        private static void setUpAppId(String bizAppId, FormMetadata formMeta) {
            // Both the form meta and its entity meta are reassigned only when the app differs;
            // bizAppId must not be null, since equals is called on it.
            if (!bizAppId.equals(formMeta.getBizappId())) {
                formMeta.setBizappId(bizAppId);
                EntityMetadata entityMeta = formMeta.getEntityMetadata();
                entityMeta.setBizappId(bizAppId);
            }
        }

    }

    /**
     * Lists bos_formmeta records that match the request filters. The filters are resolved to
     * primary keys, the records are reloaded by id, and each row is then enriched in fiexup.
     */
    public static class FormMetaServiceQueryImpl implements QueryRestApiService {

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters((RestApiParam) param);
            QFilter[] filters = qFilterPair.getValue();
            // A query without filters is rejected rather than listing every form.
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(
                    ResManager.LoadKDString("查询操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            // The keys are fetched without a practical limit; no match raises a not-found error.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null,
                Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
            }
            QFilter[] idsFilter = {new QFilter("id", "in", pkIds)};

            // /bos_formmeta字段:id,number,name,istemplate,enabled,bizappid
            final String defaultSelectFields = "id,number,name,istemplate,enabled,bizappid";
            String selectFields;
            // With no select list, the fixed default fields are loaded. A given list is joined and
            // split again so the loader and the field set see the same names.
            if (param.getSelect() == null || param.getSelect().isEmpty()) {
                selectFields = defaultSelectFields;
            } else {
                selectFields = String.join(",", param.getSelect());
            }
            String[] splitFields = selectFields.split(",");
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);

            RestApiQueryResult result = new RestApiQueryResult();
            long startTime = System.currentTimeMillis();
            final DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("bos_formmeta", selectFields, idsFilter);
            long endTime = System.currentTimeMillis();
            List<Map<String, Object>> rows;
            // isDyObjResult chooses raw dynamic-object serialization; otherwise the rows go
            // through the property handler, which applies field permissions.
            if (param.isDyObjResult()) {
                rows = DynamicObjectUtil.serializeToMap(dynamicObjects,
                    EntityMetadataCache.getSubDataEntityType("bos_formmeta", selectSet));
            } else {
                rows = PropertyHandleUtil.toMapListRoot("bos_formmeta", "$", dynamicObjects,
                    selectSet); // 字段权限
            }
            if (rows == null) {
                rows = Collections.emptyList();
            }
            this.fiexup(rows, param);

            result.setRows(rows);
            // 查询总条数
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_formmeta",
                ID, filters, null)) {
                int totalCount = dataSet.count(ID, true);
                result.setTotalCount(totalCount);
                result.setLastPage(result.getRows().size() < param.getPage_size() || (param.getPage_no() * param.getPage_size()) >= totalCount);
            } catch (Exception e) {
                // If counting fails, only the short-page test decides lastPage, and no total is
                // set.
                result.setLastPage(result.getRows().size() < param.getPage_size());
                log.debug("查询总数报错", new RestApiException(e));
            }
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            // The timing reported covers only the record load.
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * For each row, this loads the app's id, number and name into "app" in place of bizappid,
         * adds the menu image (default ""), the parsed design setting and a background image, and,
         * when the query string has metadata=true, the full designer content and table metas. Each
         * row loads its app and designer metadata separately.
         */
        private void fiexup(List<Map<String, Object>> rows, RestApiQueryParam param) {

            boolean isDyObjResult = param.isDyObjResult();
            for (Map<String, Object> row : rows) {
                String formId = (String) row.get(ID);
                Object bizappid = row.get(BIZ_APPID);
                String selectFields = "id,number,name";
                String[] splitFields = selectFields.split(",");
                Set<String> selectSet = new HashSet<>(splitFields.length);
                Collections.addAll(selectSet, splitFields);
                Map<String, Object> appMap = null;
                DynamicObject appObject = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp");
                if (isDyObjResult) {
                    appMap = DynamicObjectUtil.serializeToMap(appObject,
                        EntityMetadataCache.getSubDataEntityType("bos_devportal_bizapp", selectSet));
                } else {
                    appMap = PropertyHandleUtil.toMap(bizappid, "bos_devportal_bizapp", "$", appObject, selectSet, false);
                }
                row.remove(BIZ_APPID); // 挪到app里面
                row.put("app", appMap);

                // 图标
                row.put("image", "");
                // The image stays "" unless the menu helper returns one for this app and form.
                MenuServiceHelper.getMenuImage((String) bizappid, formId).ifPresent(e -> row.put("image", e));
                // 模型
                Map<String, Object> content =
                    MetadataDao.loadDesignerMetadata(formId, (String) RequestContext.get().getLang().toString());
                // 获取表单主控件
                Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
                List<Map<String, Object>> formMetaItems = (List<Map<String, Object>>) formMeta.get(ITEMS);
                // The first form-meta item is read as the form's main control, where Setting and
                // BackImage live.
                Map<String, Object> formAp = formMetaItems.get(0);

                String settingStr = (String) formAp.get(DESIGN_SETTING);
                if (StringUtils.isNotBlank(settingStr)) {
                    // Setting is stored as a JSON string and is returned as a parsed map, only
                    // when it is not blank.
                    Map<String, Object> setting = (Map<String, Object>) SerializationUtils.fromJsonString(settingStr, Map.class);
                    row.put("setting", setting);
                }
                // 背景图片
                String backImage = (String) formAp.get(BACK_IMAGE);
                if (StringUtils.isBlank(backImage)) {
                    // Forms without a background image get this default path.
                    backImage = "/ncp/images/background_1.png";
                }
                row.put("backImage", backImage);
                // 按需返回元数据
                if ("true".equals(param.getRequest().getHttpQueryString().get("metadata"))) {
                    row.put("metadata", content);
                    List<Map<String, Object>> tableMetas = FormMetadataUtils.getTableMetas(content);
                    row.put("tableMetas", tableMetas);
                }
            }
        }
    }

    /**
     * Deletes the forms matched by the filters. Each key is checked for delete permission and
     * deleted on its own, with the result recorded per form.
     */
    public static class FormMetaServiceDeleteImpl implements DeleteRestApiService {

        private static final String KEY_SUCCESS = "success";

        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters((RestApiParam) param);
            QFilter[] filters = qFilterPair.getValue();
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(
                    ResManager.LoadKDString("删除操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            long start = System.currentTimeMillis();
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null,
                Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
            }
            // Rejects the request when the number of keys reaches Integer.MAX_VALUE, the same
            // limit passed to the key query.
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(
                    ResManager.LoadKDString("要删除的数据超过最大值 %i, 请修改删除条件", "DeleteApiServiceImpl_1"),
                    new Object[]{Integer.MAX_VALUE});
            }

            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
            // Created before the loop so the catch always has an item to mark. An exception stops
            // the loop, and the current item is added with the exception message while later keys
            // are not processed.
            RestBaseFilterItemData data = new RestBaseFilterItemData();
            try {
                for (Object pkId : pkIds) {
                    data = new RestBaseFilterItemData();
                    String formId = (String) pkId;
                    // Permission is checked per form, and a denial raises an exception that ends
                    // the loop.
                    NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.delete, formId);
                    data.setId(formId);
                    // A non-blank message from deletePage means that form failed; a blank one
                    // means it was deleted.
                    String deleteMsg = deletePage(formId, param.getAppNumber());
                    if (StringUtils.isNotBlank(deleteMsg)) {
                        data.getErrors().add(deleteMsg);
                        data.setBillStatus(false);
                    } else {
                        data.setBillStatus(true);
                    }
                    resultsData.add(data);
                }
            } catch (Exception e) {
                data.setBillStatus(false);
                data.getErrors().add(e.getMessage());
                resultsData.add(data);
            }
            long end = System.currentTimeMillis();
            RestApiDeleteResult result = new RestApiDeleteResult();
            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
            result.setFilter(Arrays.toString(filters));
            // The total is the number of keys found, which can exceed the number of result rows
            // when the loop stops early.
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);

            // The response is successful only when every recorded item succeeded.
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response,
                end - start);
        }

        public static String deletePage(String formId, String appNumber) {
            return FormMetadataUtils.deletePage(formId, appNumber);
        }

        /**
         * Returns null for no ids. Otherwise it collects each non-blank error followed by a
         * newline, giving "" when every delete succeeded; its second argument is passed on as
         * deletePage's app number.
         */
        public static String deletePages(Set<String> formIds, String appId) {
            if (formIds == null || formIds.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (String formId : formIds) {
                String sError = deletePage(formId, appId);
                if (StringUtils.isNotBlank(sError)) {
                    sb.append(sError).append("\n");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Returns the business buttons that one record of a form may show, after function, data and
     * field permission checks.
     */
    public static class FormBizButtonsMetaQueryImpl implements QueryRestApiService {

        public static final String ID = "id";

        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {

            // Reads ids by position from the end of the URL path. For "…/app1/x/form1/y/123",
            // appId is "app1", formId is "form1" and pkId is "123", so at least five segments are
            // needed.
            String[] split = param.getRequest().getUrl().split("/");
            String appId = split[split.length - 5];
            if (StringUtils.isBlank(appId)) {
                throw new RestApiException(
                    ResManager.LoadKDString("查询操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            String formId = split[split.length - 3];
            if (StringUtils.isBlank(formId)) {
                throw new RestApiException(
                    ResManager.LoadKDString("查询操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            String pkId = split[split.length - 1];
            if (StringUtils.isBlank(pkId)) {
                throw new RestApiException(
                    ResManager.LoadKDString("查询操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }

            // getRows may return an empty list when a permission check fails; that is still a
            // successful response.
            RestApiQueryResult result = new RestApiQueryResult();
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> rows = getRows(formId, pkId);
            long endTime = System.currentTimeMillis();
            result.setRows(rows);
            // The whole result is one page: the total equals the row count and lastPage is always
            // true.
            result.setTotalCount(rows.size());
            result.setLastPage(true);
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        private List<Map<String, Object>> getRows(String formId, String pkId) {
            // Without view permission on the form, no buttons are returned.
            boolean check = NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, formId);
            if(!check){
                return Collections.emptyList();
            }
            // 数据权限检查
            check = NoCodePermHelper.checkDataPermInNoCode(formId, Long.parseLong(pkId));
            if(!check){
                return Collections.emptyList();
            }
            // 此处暂时使用运行时数据
            List<Map<String, Object>> bizButtonsMeta =
                getBizButtonsRuntimeMeta(formId, pkId);
            // 按钮字段权限 与 列表按钮类似
            Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formId);
            // A button is dropped when its "id" is among the fields the user may not view; a
            // missing id compares as "".
            bizButtonsMeta.removeIf(s -> hides.contains(s.getOrDefault(ID, "").toString()));
            if(!bizButtonsMeta.isEmpty()){
                return bizButtonsMeta;
            }
            return Collections.emptyList();
        }

        /**
         * Reads the form's runtime metadata only when the form exists. It keeps the
         * NoCodeBizButtonAp items in index order, skips buttons hidden by their enable-filter
         * setting for this record, and turns each remaining button into its control map.
         */
        private List<Map<String, Object>> getBizButtonsRuntimeMeta(String formId, String pkId) {

            List<Map<String, Object>> result = new ArrayList<>();
            if (NcEntityTypeUtil.isFormExist(formId)) {
                FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
                List<ControlAp<?>> bizButtons = formMetadata.getItems().stream()
                    .filter(i -> i instanceof NoCodeBizButtonAp)
                    .sorted(Comparator.comparingInt(ControlAp::getIndex))
                    .collect(Collectors.toList());
                for (ControlAp<?> bizButton : bizButtons) {
                    NoCodeBizButtonAp noCodeBizButtonAp = (NoCodeBizButtonAp) bizButton;
                    if(!NoCodeBizButtonUtils.isVisibleByEnableFilterSetting(noCodeBizButtonAp, formId, pkId)){
                        continue;
                    }
                    Map<String, Object> control = noCodeBizButtonAp.createControl();
                    result.add(control);
                }
            }
            return result;
        }
    }

}
