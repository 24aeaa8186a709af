/*
 * Manages no-code applications for the current user: it lists visible apps with per-user flags,
 * ranks recently used apps, deletes an app with its dependent records, and moves a whole app in
 * and out of a zip archive. Export writes app and form metadata files, turns stored rows into
 * INSERT statements in .sql files, and gathers roles, workflows and chart configs into a config
 * JSON that is zipped and streamed to the HTTP response. Import reverses this: it unzips, checks
 * for clashes, deploys metadata, replays the SQL, and restores roles, workflows, charts and the
 * app record. The config JSONObject is the shared state of both flows, and later steps read keys
 * that earlier steps wrote, so the call order inside exportAppToZip and importAppFromZip must be
 * kept.
 */
package kd.bos.nocode.restapi.service.sys.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bes.mq.org.apache.commons.codec.digest.DigestUtils;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.eye.api.flamegraphs.profiler.utils.IOUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeImageProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.constant.CardTypeEnum;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.qing.QingProxyService;
import kd.bos.nocode.restapi.service.statistics.UserBehaviorStatHelper;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.DevUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.model.ProcessModel;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Static-only helper; the private constructor below prevents instantiation.
 */
public class AppServiceHelper {
    private static final Log log = LogFactory.getLog(AppServiceHelper.class);

    private static final String PROP_BIZCLOUD = "bizcloud";
    private static final String PROP_ID = "id";
    private static final String PROP_NUMBER = "number";

    private static final String PROP_VISIBLE = "visible";

    private static final String COLLECT = "collect";
    private static final String PROP_BIZAPPID = "bizappid";

    /**
     * Key in each designer metadata item that holds the field's type name, read by preExportCheck.
     */
    private static final String TYPE = "_Type_";

    private static final String PROP_BIZAPP = "bizapp";
    private static final String TEMPLATE = "istemplate";
    private static final String MANAGE = "manage";

    private static final String SHORTCUT_USER = "user";
    private static final String SHORTCUT_BIZAPP = "bizapp";
    private static final String SHORTCUT_BIZPAGE = "bizpage";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String USED_COUNT = "usedCount";
    public static final String CREATE_DATE = "createdate";
    private static final String FORM_IDS = "formIds";
    /**
     * Value written into creator and modifier columns by genSql when its flag is true; every call
     * in this class passes false, so the #{uid} placeholder is emitted instead.
     */
    private static final String IERP_UID = "13466739";
    /**
     * Service instances are created once and shared by all static methods.
     */
    private static final QingProxyService QING_PROXY_SERVICE = QingProxyService.create();
    private static final WfProcessDataService WF_PROCESS_DATA_SERVICE = WfProcessDataService.create();
    private static final String WF_MODELS = "wfModels";
    private static final String MODEL_ID = "modelId";
    /**
     * Appended after each generated statement in the .sql files; doInsertSql uses it to find where
     * a statement ends and strips it before execution.
     */
    private static final String LINE_DELIMITER = "#{delimiter}";
    private static final String ORDER_BY_CREORATEDATE_DESC = "createdate desc";

    private AppServiceHelper() {
    }

    /**
     * Adds scope filters to the caller's list, loads bos_devportal_bizapp rows and serializes them
     * to maps, then adds collect/template/manage flags per row. The filters list is modified in
     * place, so it must be mutable. A pageIndex of -1 loads every match; any other value loads
     * that page of pageSize rows.
     */
    public static List<Map<String, Object>> getAppInfoList(List<QFilter> filters, String selectProperties, String orderBy,
                                                           boolean isDyObjResult, int pageIndex, int pageSize) {
        filters.add(new QFilter(PROP_BIZCLOUD, "=", RestApiServiceLocalCache.getNoCodeCloudId()));
        filters.add(new QFilter(PROP_NUMBER, "!=", "nocode_fromtemplate_app"));
        // Only an "id" filter with the "=" operator counts as a specific request; an "id in ..."
        // filter does not, and still gets the permission restriction below.
        Optional<QFilter> specify = filters.stream().filter(qFilter -> qFilter.getProperty().equals(PROP_ID) && qFilter.getCP().equals("=")).findFirst();
        filters.add(new QFilter(PROP_VISIBLE, "=", true));
        // For a specific id the template exclusion and usable-app check are skipped, so one app
        // can be fetched even if it is a template or the user cannot use it.
        if (!specify.isPresent()) {
            filters.add(new QFilter(PROP_ID, "not in", NoCodeTemplateUtil.queryTemplateAppIds()));
            Set<String> ids = NoCodePermissionServiceHelper.getUsableAppIds(RequestContext.get().getCurrUserId());
            filters.add(new QFilter(PROP_ID, "in", ids));
        }
        // Empty select list falls back to the default column set, which includes createdate that
        // sort() needs.
        if (StringUtils.isEmpty(selectProperties)) {
            selectProperties = "id,number,name,image,visible,version,description,deploystatus,creater,createdate,modifier,modifydate,alluserapp";
        }
        if (StringUtils.isBlank(orderBy)) {
            orderBy = ORDER_BY_CREORATEDATE_DESC;
        }
        // The selected column names limit which properties are serialized into each row map.
        String[] splitFields = selectProperties.split(",");
        Set<String> selectSet = new HashSet<>(splitFields.length);
        Collections.addAll(selectSet, splitFields);
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        long startTime = System.currentTimeMillis();
        DynamicObject[] dynamicObjects;
        if (pageIndex == -1) {
            dynamicObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", selectProperties, filterArray, orderBy);
        } else {
            dynamicObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", selectProperties, filterArray, orderBy, pageIndex, pageSize);
        }

        long endTime = System.currentTimeMillis();
        log.info("nocode AppServiceQueryImpl execute load data:" + (endTime - startTime));
        List<Map<String, Object>> rows;
        // isDyObjResult chooses between serializing against a sub-entity type of just the selected
        // fields and the generic property handler rooted at "$".
        if (isDyObjResult) {
            rows = DynamicObjectUtil.serializeToMap(dynamicObjects, EntityMetadataCache.getSubDataEntityType("bos_devportal_bizapp", selectSet));
        } else {
            rows = PropertyHandleUtil.toMapListRoot("bos_devportal_bizapp", "$", dynamicObjects, selectSet);
        }
        //返回集合为空时 设置为空集合而非null
        if (CollectionUtils.isEmpty(rows)) {
            rows = Collections.emptyList();
        }
        // Runs after the empty-list substitution, so it only iterates and never writes into the
        // immutable empty list.
        addExtraField(rows);
        return rows;
    }

    /**
     * Loads every app in scope with the default columns and the createdate-descending order,
     * without paging.
     */
    public static List<Map<String, Object>> getAppInfoList(List<QFilter> filters) {
        return getAppInfoList(filters, "", "", false, -1, 0);
    }

    /**
     * Fetches the user's collected, template and manageable app id sets once, then marks each row.
     * Ids are compared through String.valueOf, so numeric and string id values both match.
     */
    private static void addExtraField(List<Map<String, Object>> rows) {
        long uid = RequestContext.get().getCurrUserId();
        List<String> collectIds = getCollectedAppIdList(uid);
        Set<String> templates = NoCodeTemplateUtil.queryTemplateAppIds();
        Set<String> manage = NoCodePermissionServiceHelper.getManageAppIds(uid);
        for (Map<String, Object> row : rows) {
            row.put(COLLECT, collectIds.contains(String.valueOf(row.get(PROP_ID))));
            row.put(TEMPLATE, templates.contains(String.valueOf(row.get(PROP_ID))));
            row.put(MANAGE, manage.contains(String.valueOf(row.get(PROP_ID))));
        }
    }

    /**
     * Returns the ids of apps the user has pinned as shortcuts. Shortcut rows whose bizpage is
     * anything other than a single blank are not matched, so page-level shortcuts are left out.
     * Order follows the load result, and duplicates are kept.
     */
    public static List<String> getCollectedAppIdList(long userId) {
        List<String> bizAppIds = new ArrayList<>(10);
        QFilter userFilter = new QFilter(SHORTCUT_USER, "=", userId);
        QFilter bizPageFilter = new QFilter(SHORTCUT_BIZPAGE, "=", " ");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(BOS_DEVPORTAL_SHORTCUT, SHORTCUT_BIZAPP, userFilter.and(bizPageFilter).toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject collectedApp = dynamicObject.getDynamicObject(SHORTCUT_BIZAPP);
            // Shortcuts whose app reference no longer resolves are skipped.
            if (Objects.nonNull(collectedApp)) {
                bizAppIds.add(collectedApp.getString(PROP_ID));
            }
        }
        return bizAppIds;
    }

    /**
     * Counts each app's uses over the past month and orders the rows with sort(). A limit of -1
     * ranks all apps in scope. Otherwise only page 0 of limit rows is loaded, in
     * createdate-descending order, and ranking applies only within that page. For example, with
     * limit 5, only the five newest apps are ranked, even if an older app has more uses.
     */
    public static List<Map<String, Object>> getUsualAppList(int limit) {
        LocalDateTime lastMonthDateTime = LocalDateTime.now().minusMonths(1);
        Map<String, Long> id2Count = UserBehaviorStatHelper.countUsedAppId(lastMonthDateTime);
        List<Map<String, Object>> rows;
        if (limit == -1) {
            rows = AppServiceHelper.getAppInfoList(new ArrayList<>(0));
        } else {
            rows = AppServiceHelper.getAppInfoList(new ArrayList<>(0), "", "", false, 0
                    , limit);
        }
        // Must run before sort(), which casts USED_COUNT to Long on every row; the COLLECT flag it
        // also needs was set by getAppInfoList.
        addUsedCount(rows, id2Count);
        sort(rows);
        return rows;
    }

    /**
     * Expects each row's id to be a String. Apps with no recorded use get 0L, so every row carries
     * a count.
     */
    private static void addUsedCount(List<Map<String, Object>> rows, Map<String, Long> id2Count) {
        for (Map<String, Object> row : rows) {
            String appId = (String) row.get(PROP_ID);
            Long count = id2Count.getOrDefault(appId, 0L);
            row.put(USED_COUNT, count);
        }
    }

    /**
     * Ranks collected apps first, then higher use counts, then newer createdate. For example, a
     * collected app used once comes before an uncollected app used nine times; two uncollected
     * apps with nine uses each are ordered newest first.
     */
    private static void sort(List<Map<String, Object>> rows) {
        Comparator<Map<String, Object>> byCollected = (o1, o2) -> {
            int e1Collect = (Boolean) o1.get(COLLECT) ? 1 : 0;
            int e2Collect = (Boolean) o2.get(COLLECT) ? 1 : 0;
            return e2Collect - e1Collect;
        };
        Comparator<Map<String, Object>> byRefCount = (o1, o2) -> {
            long e1Count = (Long) o1.get(USED_COUNT);
            long e2Count = (Long) o2.get(USED_COUNT);
            return (int) (e2Count - e1Count);
        };
        Comparator<Map<String, Object>> byCreateDate = (o1, o2) -> {
            String createDate1 = (String) o1.get(CREATE_DATE);
            String createDate2 = (String) o2.get(CREATE_DATE);

            // Arguments are swapped (second against first) so later dates sort earlier.
            return DateTimeUtils.parseDate(createDate2).compareTo(DateTimeUtils.parseDate(createDate1));
        };
        rows.sort(byCollected.thenComparing(byRefCount).thenComparing(byCreateDate));
    }

    /**
     * Reads the app name from cached metadata in the current locale; a missing app yields a fixed
     * placeholder text instead of null.
     */
    public static String getAppNameById(String appid) {
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(appid, false);
        if (metadata == null) {
            return "应用名不存在";
        }
        return metadata.getName().getLocaleValue();
    }

    /**
     * Deletes an app in two phases. First, its forms and app metadata are removed inside one
     * transaction; any failure or non-success result rolls back and propagates. Then roles,
     * publication records, shortcuts, workflows and page cards are cleaned up outside the
     * transaction. Failures there are only logged, and the first failure skips the cleanup steps
     * after it.
     */
    public static void deleteApp(String appid) {
        QFilter formFilter = new QFilter(PROP_BIZAPPID, "=", appid);
        QFilter[] formFilters = {formFilter};
        DynamicObjectCollection forms = QueryServiceHelper.query("bos_formmeta", "id", formFilters);
        // Form ids are gathered before deletion because the later cleanup steps need them after
        // the form rows are gone.
        Set<String> formIds = forms.stream().map(f -> f.getString(PROP_ID)).collect(Collectors.toSet());
        try (TXHandle handle = TX.required()) {
            try {
                for (String formId : formIds) {
                    FormServiceHelper.deleteForm(appid, formId);
                }
                Map<String, Object> res = AppMetaServiceHelper.deleteApp(appid);
                // Any response without result equal to "success" is treated as a failure, and the
                // whole response JSON becomes the exception message.
                if (!res.containsKey("result") || !"success".equals(res.get("result"))) {
                    throw new RestApiException(SerializationUtils.toJsonString(res));
                }
            } catch (Exception ex) {
                log.error(ex);
                // Marks the shared transaction for rollback before rethrowing, so the forms
                // already deleted in this loop are restored.
                handle.markRollback();
                throw ex;
            }
        }
        try {
            NoCodePermHelper.delAppRoles(appid);
            delPublish(appid, formIds);
            QFilter qFilter = new QFilter(PROP_BIZAPP, "=", appid);
            DeleteServiceHelper.delete(BOS_DEVPORTAL_SHORTCUT, new QFilter[]{qFilter});
            delWorkFlow(appid, formIds);
            delCustomPageCards(formIds);
        } catch (Exception ex) {
            log.error("应用下存在删除失败", ex);
        }
    }

    /**
     * Deletes the cards placed on the app's pages and then the container rows linking pages to
     * cards. Form ids are parsed as longs, so a non-numeric id throws NumberFormatException, which
     * deleteApp's cleanup catch logs.
     */
    private static void delCustomPageCards(Set<String> formIds) {
        if (!formIds.isEmpty()) {
            Set<Long> forms = formIds.stream().map(Long::parseLong).collect(Collectors.toSet());
            QFilter filter = new QFilter("pageid", "in", forms);
            DynamicObjectCollection cards = QueryServiceHelper.query("bos_nocode_cardcontainer", "pageid,cardid", new QFilter[]{filter});
            if (!cards.isEmpty()) {
                List<Long> list = cards.stream().map(d -> d.getLong("cardid")).collect(Collectors.toList());
                if (!list.isEmpty()) {
                    QFilter f = new QFilter(PROP_ID, "in", list);
                    DeleteServiceHelper.delete("bos_nocode_card", new QFilter[]{f});
                }
                // Containers are removed with the same page filter after the cards they reference.
                DeleteServiceHelper.delete("bos_nocode_cardcontainer", new QFilter[]{filter});
            }
        }
    }

    /**
     * Withdraws form publications touching this app. This app's own forms map to an empty set;
     * forms of other apps applied into this app map to this app's id. Keys present in both
     * collections end with the singleton, because those puts happen last. Afterwards auth rows are
     * removed by form id and by app id.
     */
    private static void delPublish(String appid, Set<String> forms) {
        Map<String, Set<String>> appliedAppPerm = NoCodePermissionServiceHelper.getAppliedAppPerm(Collections.singletonList(appid));
        Set<String> forms_other = appliedAppPerm.getOrDefault(appid, Collections.emptySet());
        HashMap<String, Set<String>> map = new HashMap<>();
        forms.forEach(e -> map.put(e, Collections.emptySet()));
        forms_other.forEach(e -> map.put(e, Collections.singleton(appid)));
        PermResult result = NoCodePermissionServiceHelper.deleteAppliedPerm(map);
        if (!result.getErrors().isEmpty()) {
            log.error("删除应用下表单申请信息失败:%s", String.join(",", result.getErrors()));
        }
        delFormPubRecordByFormId(forms);
        delFormPubRecordByAppId(appid);
    }

    /**
     * Discards every NoCodeFlow process of the app and removes its stored workflow info. Published
     * models are reached through the form ids used as entity numbers. Models with a blank entity
     * number have never been bound to a form, so their info is removed by model id instead.
     */
    private static void delWorkFlow(String appId, Set<String> formIds) {
        List<ProcessModel> processModels = NoCodeWorkflowServiceHelper.getAllProcesses("NoCodeFlow", appId);
        // Both id lists are taken before discardProcesses, which is given the full list.
        List<Long> models = processModels.stream().map(ProcessModel::getId).collect(Collectors.toList());
        List<Long> notPublishedModelIds = processModels.stream().filter(e -> org.apache.commons.lang3.StringUtils.isBlank(e.getEntityNumber())).map(ProcessModel::getId).collect(Collectors.toList());
        NoCodeWorkflowServiceHelper.discardProcesses(models, true, true);
        WF_PROCESS_DATA_SERVICE.deleteWfInfoByEntityNumbers(new ArrayList<>(formIds));
        notPublishedModelIds.forEach(WF_PROCESS_DATA_SERVICE::deleteWfInfoByModelId);
    }

    /**
     * Removes auth rows where the app is either the publishing or the applying side.
     */
    private static void delFormPubRecordByAppId(String appid) {
        String sql = "delete from t_nocode_form_auth where fappid =? or fapplyappid =?";
        Object[] params = {appid, appid};
        DB.execute(DBRoute.of("sys"), sql, params);
    }

    /**
     * Empty set is skipped because appendIn would otherwise build an IN clause with no values.
     */
    private static void delFormPubRecordByFormId(Set<String> formIds) {
        if (!formIds.isEmpty()) {
            SqlBuilder sb = new SqlBuilder();
            String sql = "delete from t_nocode_form_auth where fformid ";
            sb.appendIn(sql, formIds.toArray());
            DB.execute(DBRoute.of("sys"), sb);
        }
    }

    // 导出应用
    public static void exportAppToZip(String appid, boolean withData) throws IOException {
        boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", appid);
        if (!exists) {
            throw new RestApiException("应用id错误或应用已被删除");
        }

        // Runs before anything is written so a rejected app leaves no partial export.
        preExportCheck(appid);

        DynamicObject load = BusinessDataServiceHelper.loadSingle(appid, "bos_devportal_bizapp");

        JSONObject config = new JSONObject();
        // Seeds the config; import reads appId from it and uses it as the id of the deployed app.
        config.put("version", "1.0.0");
        config.put("appId", appid);
        config.put("image", load.getString("image"));
        config.put("description", load.getString("description"));

        File temp = Files.createTempDirectory("nocode_app_export").toFile();
        String path = temp.getPath();
        temp.deleteOnExit();
        String output = path + File.separator + "app";

        // Must be first: it writes appName and the formIds list that every later export step reads
        // from config.
        exportMeta2File(appid, output, config);
        if (withData) {
            exportFormData(config, output + File.separator + "datas");
        }
        // These three exporters share the "sqls" directory and the one "sqls" config array; each
        // appends its tables, and import replays them in that order.
        exportAssociation(config, output + File.separator + "sqls");
        exportRuleData(config, output + File.separator + "sqls");
        exportCustomPages(config, output + File.separator + "sqls");
        // Roles and workflows are stored in config.json only, not as files.
        exportRoles(appid, config);
        exportWf(appid, config);

        // appName becomes the download file name.
        String name = config.getString("appName");
        String export = path + File.separator + "export.zip";
        try (FileOutputStream fos = new FileOutputStream(export)) {
            try(ZipOutputStream zos = new ZipOutputStream(fos)) {
                File srcFile = new File(output);
                // Entry names start with the directory name "app", matching the app/ path that
                // import reads after unzipping.
                addFilesToZip(srcFile, srcFile.getName(), zos);
                addConfigToZip(config.toJSONString(), zos);
            }
        }

        writeOutputStream(name, export);

    }

    /**
     * Maps each NoCodeFlow model id, as a string, to its exported file content. Any failure while
     * listing or exporting becomes a RestApiException carrying the generic error status code and
     * the cause's message.
     */
    private static void exportWf(String appid, JSONObject config) {
        Map<String, String> models;
        try {
            List<ProcessModel> processModels = NoCodeWorkflowServiceHelper.getAllProcesses("NoCodeFlow", appid);
            models = processModels.stream()
                    .map(ProcessModel::getId)
                    .map(id -> {
                        String content = NoCodeWorkflowServiceHelper.getExportedProcessFileContent(id);
                        return new Tuple<>(id.toString(), content);
                    })
                    .collect(Collectors.toMap(tuple -> tuple.item1, tuple -> tuple.item2));
        } catch (Exception e) {
            throw new RestApiException(RestApiErrorCode.ERROR.getStatusCode(), e.getMessage(), e);
        }
        config.put(WF_MODELS, models);
    }

    /**
     * Stores one RolePerm per app role under "roles"; importRoles reads back the id, appId,
     * system, appManageType, sortCode, appUseType, name and entityNumberPermMap fields of each.
     */
    private static void exportRoles(String appid, JSONObject config) {
        List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
        ArrayList<RolePerm> list = new ArrayList<>();
        for (Role role : roles) {
            RolePerm r = NoCodePermissionServiceHelper.getRolePerm(role.getId());
            list.add(r);
        }
        config.put("roles", list);
    }

    /**
     * Exports association rows whose first form belongs to this app as INSERT statements into the
     * "sqls" group, routed by the association entity's DB route key.
     */
    private static void exportAssociation(JSONObject config, String path) throws IOException {
        JSONArray forms = config.getJSONArray(FORM_IDS);
        Set<String> fids = forms.stream().map(Object::toString).collect(Collectors.toSet());
        Map<String, List<String>> sqls = new LinkedHashMap<>();
        QFilter f = new QFilter("first_formid", "in", fids);
        String selects = "id,first_formid,first_form_ref_fieldkey,second_formid,second_form_ref_fieldkey";
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_nocode_association", selects, new QFilter[]{f});
        if (load.length > 0) {
            String[] select = selects.split(",");
            genSql(false, sqls, Arrays.asList(select), load[0].getDataEntityType(), load);
            if (!sqls.isEmpty()) {
                String dbRouteKey = load[0].getDataEntityType().getDBRouteKey();
                wirteSql2File(config, path, sqls, dbRouteKey);
            }
        }
    }

    /**
     * Exports page layout. For the app's form ids used as page ids, it loads the card container
     * rows, exports the referenced cards, then the containers. Cards are generated first, and the
     * LinkedHashMap keeps table order, so on import card rows are inserted before the containers
     * that point to them.
     */
    private static void exportCustomPages(JSONObject config, String path) throws IOException {
        JSONArray forms = config.getJSONArray(FORM_IDS);
        Map<String, List<String>> sqls = new LinkedHashMap<>(32);
        Set<Long> ids = new HashSet<>(8);
        for (int i = 0; i < forms.size(); i++) {
            String id = forms.getString(i);
            ids.add(Long.parseLong(id));
        }
        if (!ids.isEmpty()) {
            QFilter filter = new QFilter("pageid", "in", ids);
            // The same set drives both the load and genSql, so statements contain exactly the
            // loaded columns; HashSet order only affects column order inside each statement.
            Set<String> select = Sets.newHashSet("cardid", "x", "y", "w", "h", "schemaId", "pageid", PROP_ID, "type");
            String selectProperties = String.join(",", select);
            DynamicObject[] containers = BusinessDataServiceHelper.load("bos_nocode_cardcontainer", selectProperties,
                    new QFilter[]{filter});
            if (containers.length > 0) {
                Set<Long> cardIds = Arrays.stream(containers).map(dy -> dy.getLong("cardid")).collect(Collectors.toSet());
                if (!cardIds.isEmpty()) {
                    exportCards(sqls, cardIds, config);
                }
                genSql(false, sqls, select, containers[0].getDataEntityType(), containers);
            }
            if (!sqls.isEmpty()) {
                // containers[0] is reached only when sqls is non-empty, which requires at least
                // one container, so the index exists.
                wirteSql2File(config, path, sqls, containers[0].getDataEntityType().getDBRouteKey());
            }
        }

    }

    /**
     * Adds INSERT statements for the cards and stores the exported statistics-chart configs under
     * qingCardConfigs, which importStatCards passes back on import.
     */
    private static void exportCards(Map<String, List<String>> sqls, Set<Long> cardIds, JSONObject config) {
        QFilter f = new QFilter(PROP_ID, "in", cardIds);
        String select = "id,title,type,config,deleted,app,form,image,creater,createdate,modifier,modifydate";
        DynamicObject[] cards = BusinessDataServiceHelper.load("bos_nocode_card", select, new QFilter[]{f});
        if (cards.length > 0) {
            String[] split = select.split(",");
            genSql(false, sqls, Arrays.asList(split), cards[0].getDataEntityType(), cards);
        }

        //轻制版统计图表
        Set<String> qingCardIds = getQingCardIds(cards);
        List<String> qingCardConfigs = QING_PROXY_SERVICE.exportNoCodeCards(qingCardIds);
        config.put("qingCardConfigs", qingCardConfigs);
    }

    /**
     * Keeps cards whose type equals STATISTICS, ignoring case, parses each one's JSON config and
     * collects its qingCardId; duplicate ids collapse in the set.
     */
    private static Set<String> getQingCardIds(DynamicObject[] cards) {
        return Arrays.stream(cards)
                .filter(e -> CardTypeEnum.STATISTICS.toString().equalsIgnoreCase(e.getString("type")))
                .map(e -> {
                    String config = e.getString("config");
                    Map<String, Object> statCardConfig = SerializationUtils.fromJsonString(config, Map.class);
                    return (String) statCardConfig.get("qingCardId");
                })
                .collect(Collectors.toSet());
    }

    /**
     * Sends the zip as an octet-stream attachment. Its name is the URL-encoded app name plus
     * ".zip", and the length header is the file size. It copies 4096 bytes at a time, and both
     * streams are closed on exit.
     */
    private static void writeOutputStream(String name, String export) throws IOException {
        File file = new File(export);
        HttpServletResponse response = RestApiContext.getResponse();
        response.setContentType("application/octet-stream");
        response.setContentLength((int) file.length());
        name = URLEncoder.encode(name, StandardCharsets.UTF_8.toString());
        response.setHeader("Content-Disposition", "attachment; filename=" + name + ".zip");
        try (FileInputStream inputStream = new FileInputStream(file);
             ServletOutputStream outputStream = response.getOutputStream()) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    // 导出应用前置检查
    private static void preExportCheck(String appid) {
        QFilter filter = new QFilter(PROP_BIZAPPID, "=", appid);
        DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", PROP_ID, new QFilter[]{filter});
        Set<String> fs = Arrays.stream(forms).map(dy -> dy.getString(PROP_ID)).collect(Collectors.toSet());
        for (String fid : fs) {
            Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(fid);
            Map<String, Object> em = (Map<String, Object>) metadata.get("entitymeta");
            List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
            for (Map<String, Object> entityItem : entityItems) {
                if (entityItem.containsKey(TYPE) && (entityItem.get(TYPE).equals("NoCodeRefBillField")
                        || entityItem.get(TYPE).equals("NoCodeMulRefBillField"))) {
                    if (entityItem.containsKey("BillEntityIdEx")) {
                        String refId = (String) entityItem.get("BillEntityIdEx");
                        if (!fs.contains(refId) && !"bos_adminorg".equals(refId) && !"bos_user".equals(refId)) {
                            throw new RestApiException("当前应用存在关联其他应用表单，无法导出");
                        }
                    }
                }
            }
        }
    }

    /**
     * Recursively adds regular files under base, joining names with "/" whatever the OS separator.
     * Directories produce no entries of their own, so an empty directory leaves nothing in the
     * zip. A null listFiles result is skipped.
     */
    private static void addFilesToZip(File source, String base, ZipOutputStream zos)
            throws IOException {
        if (source.isDirectory()) {
            File[] files = source.listFiles();
            if (files != null) {
                for (File file : files) {
                    addFilesToZip(file, base + "/" + file.getName(), zos);
                }
            }
        } else {
            byte[] buffer = new byte[1024];
            try (FileInputStream fis = new FileInputStream(source)) {
                zos.putNextEntry(new ZipEntry(base));
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
            }
        }
    }

    private static String calculateMD5(String filePath) throws IOException {
        String md5;
        try (FileInputStream fis = new FileInputStream(filePath)) {
            md5 = DigestUtils.md5Hex(fis);
        }
        return md5;
    }

    /**
     * Writes config.json at the zip root; getBytes uses the platform default charset, the same
     * default FileReader uses in readConfig.
     */
    private static void addConfigToZip(String str, ZipOutputStream zos)
            throws IOException {
        zos.putNextEntry(new ZipEntry("config.json"));
        byte[] data = str.getBytes();
        zos.write(data, 0, data.length);
        zos.closeEntry();
    }

    /**
     * Exports the form rules of all app forms into the "sqls" group; an app with no forms skips
     * the query entirely.
     */
    private static void exportRuleData(JSONObject config, String path) throws IOException {
        JSONArray forms = config.getJSONArray(FORM_IDS);
        Set<String> fids = forms.stream().map(Object::toString).collect(Collectors.toSet());
        Map<String, List<String>> sqls = new LinkedHashMap<>();
        if (!fids.isEmpty()) {
            QFilter filter = new QFilter("formid", "in", fids);
            String selectFields = "id,name,formid,expression,depfldkeys,trueaction,affectfldkeys,creater,modifier,createdate,modifydate,valuetype,ruletype";
            DynamicObject[] load = BusinessDataServiceHelper.load("bos_nocode_rule", selectFields, new QFilter[]{filter});
            if (load.length > 0) {
                String[] select = selectFields.split(",");
                genSql(false, sqls, Arrays.asList(select), load[0].getDataEntityType(), load);
                if (!sqls.isEmpty()) {
                    String dbRouteKey = load[0].getDataEntityType().getDBRouteKey();
                    wirteSql2File(config, path, sqls, dbRouteKey);
                }
            }
        }

    }

    /**
     * Writes one file per table, named after the table plus ".sql". It also registers {db, sql:
     * table} under the config key named by the path's last segment. For example, path
     * ".../app/sqls" with table t_a adds {db: routeKey, sql: "t_a"} to config "sqls" and writes
     * ".../app/sqls/t_a.sql". computeIfAbsent lets several exporters append to the same array.
     */
    private static void wirteSql2File(JSONObject config, String path, Map<String, List<String>> sqls,
                                      String dbRouteKey) throws IOException {
        String key = path.substring(path.lastIndexOf(File.separator) + 1);
        JSONArray list = (JSONArray) config.computeIfAbsent(key, s -> new JSONArray());
        for (String table : sqls.keySet()) {
            list.add(Maps.of("db", dbRouteKey, "sql", table));
        }
        File f = new File(path);
        f.mkdirs();
        for (Map.Entry<String, List<String>> entry : sqls.entrySet()) {
            String pathname = path + File.separator + entry.getKey() + ".sql";
            // FileWriter truncates, so a table written twice keeps only the later statements.
            try (FileWriter fw = new FileWriter(pathname); BufferedWriter writer = new BufferedWriter(fw)) {
                for (String content : entry.getValue()) {
                    // Each statement is followed by the delimiter and a newline; doInsertSql
                    // relies on that pair to split statements even when a value spans lines.
                    content += LINE_DELIMITER;
                    writer.write(content);
                    writer.newLine();
                    writer.flush();
                }
            }
        }
    }

    /**
     * Exports every row of each app form. It uses all top-level properties except the workflow
     * lock-status field and the two no-code creator/modifier id fields. An empty filter array
     * loads all rows. Every generated table is registered under the fixed route key passed to
     * wirteSql2File.
     */
    private static void exportFormData(JSONObject config, String path) throws IOException {
        JSONArray forms = config.getJSONArray(FORM_IDS);
        Map<String, List<String>> sqls = new LinkedHashMap<>();
        forms.forEach(s -> {
            String fid = s.toString();
            MainEntityType type = EntityMetadataCache.getDataEntityType(fid);
            List<String> fields = type.getProperties().stream().map(IMetadata::getName).filter(p -> !WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY.equalsIgnoreCase(p))
                    .filter(p -> !"nocodecreatorfield_id".equals(p)).filter(p -> !"nocodemodifierfield_id".equals(p)).
                    collect(Collectors.toList());
            if (!fields.isEmpty()) {
                DynamicObject[] loads = BusinessDataServiceHelper.load(fid, String.join(",", fields), new QFilter[]{});
                if (loads.length > 0) {
                    genSql(false, sqls, fields, type, loads);
                }
            }
        });
        if (!sqls.isEmpty()) {
            wirteSql2File(config, path, sqls, "secd");
        }
    }

    /**
     * Records the app name, then has DevUtil write the app metadata and each form's metadata under
     * path. Form ids are collected, in load order, into config formIds, which later steps read.
     */
    private static void exportMeta2File(String app, String path, JSONObject config) {
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(app, false);
        config.put("appName", appMeta.getName().getLocaleValue());
        DevUtil.expAppMetadata(app, path, "EXPORT_APP");
        QFilter filter = new QFilter(PROP_BIZAPPID, "=", app);
        DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", PROP_ID, new QFilter[]{filter});
        List<String> formIds = Arrays.stream(forms).map(DataEntityBase::getPkValue).map(String::valueOf)
                .peek(fid -> {
                    DevUtil.expFormMetadata(fid, path, "EXPORT_PAGE");
                }).collect(Collectors.toList());
        config.put(FORM_IDS, formIds);
    }

    /**
     * Turns each object into INSERT statements grouped by table alias in ret. It first builds an
     * ordered column-to-literal map from the selected properties according to their type, then
     * emits the main row, its multi-language rows and its entry rows. flag chooses between the
     * fixed user id and the #{uid} placeholder for creator and modifier columns.
     */
    private static void genSql(boolean flag, Map<String, List<String>> ret, Collection<String> selects,
                               IDataEntityType type, DynamicObject... dys) {
        for (DynamicObject dy : dys) {
            Map<String, String> sqlParams = new LinkedHashMap<>();
            List<String> mulFields = new ArrayList<>();
            List<Pair<EntityType, DynamicObjectCollection>> entryTables = new ArrayList<>();
            for (String field : selects) {
                IDataEntityProperty prop = type.getProperties().get(field);
                // Numbers are written unquoted; a null value becomes NULL for no-code decimals but
                // 0 for other numeric types.
                if (prop instanceof DecimalProp || prop instanceof LongProp || prop instanceof IntegerProp) {
                    Object value = prop.getValue(dy);
                    if (value != null) {
                        sqlParams.put(prop.getAlias(), value.toString());
                    } else {
                        if (prop instanceof NoCodeDecimalProp) {
                            sqlParams.put(prop.getAlias(), "NULL");
                        } else {
                            sqlParams.put(prop.getAlias(), "0");
                        }
                    }
                } else if (prop instanceof DateTimeProp) {
                    Date v = (Date) prop.getValue(dy);
                    if (v == null) {
                        sqlParams.put(prop.getAlias(), null);
                    } else {
                        // A new formatter per value because SimpleDateFormat holds mutable state;
                        // the value is written as an ODBC timestamp escape {ts'yyyy-MM-dd
                        // HH:mm:ss'}.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        sqlParams.put(prop.getAlias(), String.format("{ts'%s'}", sdf.format(v)));
                    }
                } else if (prop instanceof MuliLangTextProp) {
                    // Multi-language columns live in the table's _l companion and are exported by
                    // genMulSql.
                    mulFields.add(prop.getAlias());
                } else if (prop instanceof NoCodeImageProp) {
                    // 图片字段不导出
                } else if (prop instanceof NoCodeAttachmentProp) {
                    // 附件字段不导出
                } else if (prop instanceof NoCodeRefBillProp) {
//                    处理creator 和 modifier
                    if (prop instanceof NoCodeCreatorProp || prop instanceof NoCodeModifierProp) {
                        if (flag) {
                            sqlParams.put(prop.getAlias(), IERP_UID);
                        } else {
                            // doInsertSql replaces this placeholder with the importing user's id.
                            sqlParams.put(prop.getAlias(), "#{uid}");
                        }
                    } else {
                        NoCodeRefBillProp p = (NoCodeRefBillProp) prop;
                        String ref = p.getBillEntityId();
                        if (!"bos_adminorg".equals(ref) && !"bos_user".equals(ref)) {
                            DynamicObject value = (DynamicObject) prop.getValue(dy);
                            sqlParams.put(prop.getAlias(), value == null ? "0" : value.getPkValue().toString());
                        }
                    }
                } else if (prop instanceof CreaterProp || prop instanceof ModifierProp) {
                    if (flag) {
                        sqlParams.put(prop.getAlias(), IERP_UID);
                    } else {
                        sqlParams.put(prop.getAlias(), "#{uid}");
                    }
                } else if (prop instanceof EntryProp) {
                    if (type instanceof MainEntityType) {
                        EntityType t = ((MainEntityType) type).getAllEntities().get(prop.getName());
                        DynamicObjectCollection d = (DynamicObjectCollection) prop.getValue(dy);
                        Pair<EntityType, DynamicObjectCollection> pair = new Pair<>(t, d);
                        entryTables.add(pair);
                    }
                } else if (prop instanceof BooleanProp) {
                    // Null booleans count as false; the value is written as the quoted string '1'
                    // or '0'.
                    Boolean value = (Boolean) prop.getValue(dy);
                    if (value == null) {
                        value = false;
                    }
                    sqlParams.put(prop.getAlias(), value ? "'1'" : "'0'");
                } else if (prop instanceof BasedataProp) {
                    // A null base-data reference leaves the column out of the statement.
                    Object value = prop.getValue(dy);
                    if (value != null) {
                        String v = ((DynamicObject) value).getPkValue().toString();
                        sqlParams.put(prop.getAlias(), v);
                    }
                } else {
                    // Other values are written as quoted strings with single quotes doubled, so
                    // O'Neil becomes 'O''Neil'. An empty string becomes a single blank, and null
                    // leaves the column out.
                    Object v = prop.getValue(dy);
                    if (v != null) {
                        String value = v.toString();
                        if (value.length() == 0) {
                            value = " ";
                        }
                        value = value.replaceAll("'", "''");
                        sqlParams.put(prop.getAlias(), "'" + value + "'");
                    }
                }
            }
            // Entry rows carry their parent's primary key in fid; genEntrySql sets the parent so
            // this lookup has a value.
            if (type instanceof EntryType) {
                sqlParams.put("fid", String.valueOf(((DynamicObject) dy.getParent()).getPkValue()));
            }
            // The main row is added before the _l and entry tables, so in the LinkedHashMap its
            // table comes first and is replayed first on import.
            genMainSql(ret, sqlParams, type);
            genMulSql(dy, ret, mulFields, type);
            genEntrySql(ret, entryTables);
        }

    }

    /**
     * Reloads each entry's rows by primary key with the full entry type, then exports them with
     * all entry properties. The reloaded rows are given the original rows' parent, because genSql
     * reads the parent's key for fid.
     */
    private static void genEntrySql(Map<String, List<String>> ret, List<Pair<EntityType, DynamicObjectCollection>> entryTables) {
        for (Pair<EntityType, DynamicObjectCollection> pair : entryTables) {
            List<String> fields = pair.getKey().getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
            Object[] pks = (pair.getValue()).stream().map(DataEntityBase::getPkValue).toArray();
            DynamicObject[] dys = BusinessDataServiceHelper.load(pks, (DynamicObjectType) pair.getKey());
            for (DynamicObject dy : dys) {
                dy.setParent(pair.getValue().get(0).getParent());
                genSql(false, ret, fields, pair.getKey(), dy);
            }
        }
    }

    /**
     * Copies the multi-language rows of one object from the <alias>_l table into guarded INSERT
     * statements, one per locale row. For example, a row with fpkid 'k', fid '5', flocaleid
     * 'zh_CN' and fname O'Neil yields: IF NOT EXISTS (SELECT 1 FROM t_x_l WHERE fpkid = 'k' )
     * INSERT INTO t_x_l(fpkid, fid, flocaleid, fname) VALUES('k', '5', 'zh_CN', 'O''Neil');
     */
    private static void genMulSql(DynamicObject dy, Map<String, List<String>> map, List<String> mulFields, IDataEntityType dt) {
        if (!mulFields.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append("select fpkid, fid, flocaleid, ").append(String.join(", ", mulFields)).append(" from ")
                    .append(dt.getAlias()).append("_l").append(" where fid = ?");

            String dbRouteKey = dt.getDBRouteKey();
            List<String> sqls = DB.query(DBRoute.of(dbRouteKey), builder.toString(), new Object[]{dy.getPkValue()}, rs -> {
                ArrayList<String> ret = new ArrayList<>();
                ArrayList<String> tmp = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                while (rs.next()) {
                    // The builders are reused per result row and cleared first so values from the
                    // previous row do not leak in.
                    sb.setLength(0);
                    tmp.clear();
                    for (String field : mulFields) {
                        String text = rs.getString(field);
                        tmp.add(text == null ? "NULL" : "'" + text.replace("'", "''") + "'");
                    }
                    sb.append("IF NOT EXISTS (SELECT 1 FROM ").append(dt.getAlias()).append("_l").append(" WHERE ")
                            .append("fpkid").append(" = ").append("'").append(rs.getString("fpkid")).append("' ) ")
                            .append("INSERT INTO ").append(dt.getAlias()).append("_l(")
                            .append("fpkid, fid, flocaleid, ").append(String.join(", ", mulFields)).append(") ")
                            .append("VALUES(").append("'").append(rs.getString("fpkid")).append("', ")
                            .append("'").append(rs.getString("fid")).append("', ")
                            .append("'").append(rs.getString("flocaleid")).append("', ")
                            .append(String.join(", ", tmp)).append(");");
                    ret.add(sb.toString());
                }
                return ret;
            });
            List<String> list = map.computeIfAbsent(dt.getAlias() + "_l", s -> new ArrayList<>());
            list.addAll(sqls);
        }

    }

    /**
     * Joins column names and values from the same LinkedHashMap, so their positions match. When
     * the id column is present, the insert is guarded, e.g. IF NOT EXISTS (SELECT 1 FROM t_x WHERE
     * fid = 7 ) INSERT INTO t_x(fid, fname) VALUES(7, 'a'); so an existing key is not inserted
     * twice. An empty map emits nothing.
     */
    private static void genMainSql(Map<String, List<String>> map, Map<String, String> sqlParams, IDataEntityType dt) {
        if (!sqlParams.isEmpty()) {
            String fields = String.join(", ", sqlParams.keySet());
            String values = String.join(", ", sqlParams.values());
            StringBuilder builder = new StringBuilder();
            // 主键已存在时跳过插入
            IDataEntityProperty id = dt.getProperties().get(PROP_ID);
            if (id != null) {
                String fid = id.getAlias();
                if (sqlParams.containsKey(fid)) {
                    builder.append("IF NOT EXISTS (SELECT 1 FROM ").append(dt.getAlias()).append(" WHERE ")
                            .append(fid).append(" = ").append(sqlParams.get(fid)).append(" ) ");
                }
            }
            builder.append("INSERT INTO ").append(dt.getAlias()).append("(")
                    .append(fields).append(") ").append("VALUES(").append(values).append(");");
            List<String> list = map.computeIfAbsent(dt.getAlias(), s -> new ArrayList<>());
            list.add(builder.toString());
        }
    }

    // 导入应用
    public static String importAppFromZip(RestApiSaveParam param) {
        String appId = null;
        try {
            Map<String, Object> map = param.getDataList().get(0);
            String file = (String) map.get("file");
            String withData = (String) map.get("withData");
//      get file
            FileService service = FileServiceFactory.getAttachmentFileService();
            InputStream in = service.getInputStream(file);
            File tmp = Files.createTempDirectory("nocode_app_import").toFile();
            tmp.deleteOnExit();
            String path = tmp.getPath();
            String export = path + File.separator + "export.zip";
            // Copies the stored zip to a local file because the unzip helper works on file paths.
            try (FileOutputStream fos = new FileOutputStream(export)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
            }
            String unzip = path + File.separator + "unzip";
            IOUtils.unzip(export, unzip);
//            read config.json
            JSONObject config = readConfig(unzip);

            // Runs before appId is assigned, so an "already exists" rejection never reaches
            // deleteApp and cannot remove the existing app.
            preImportCheck(config);
//            get metas and do import
            appId = config.getString("appId");
            String app = unzip + File.separator + "app";

            // The raw form metadata strings are kept because reImportFormMeta later patches
            // workflow ids into them.
            List<String> forms = importMeta(app + File.separator + "metadata");
            // The sqls group is replayed before the optional form data.
            importSql(app + File.separator + "sqls", config);
            if ("true".equals(withData)) {
                importSql(app + File.separator + "datas", config);
            }
            importRoles(config);
            // Workflows must be imported before the forms are redeployed, because reImportFormMeta
            // needs the old-to-new model id map returned here.
            Map<String, Long> idMap = importWf(config);
            reImportFormMeta(appId, forms, idMap);
            importStatCards(config);
//          process bizapp
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
            // Name, image and description from the request override the exported values; creator
            // and create date always become the importing user and the current time.
            if (map.containsKey("image")) {
                dyn.set("image", map.get("image"));
            }
            if (map.containsKey("name")) {
                dyn.set("name", map.get("name"));
            }
            if (map.containsKey("description")) {
                dyn.set("description", map.get("description"));
            }
            dyn.set("creater", RequestContext.get().getCurrUserId());
            dyn.set(CREATE_DATE, new Date());
            SaveServiceHelper.save(new DynamicObject[]{dyn});
            return appId;
        } catch (RestApiException e) {
            if (StringUtils.isNotEmpty(appId)) {
                deleteApp(appId);
            }
            throw e;
        } catch (Exception e) {
            if (StringUtils.isNotEmpty(appId)) {
                deleteApp(appId);
            }
            log.warn(e);
            throw new RestApiException("可能存在文件内容缺失等问题，请尝试重新导入");
        }
    }

    /**
     * Passes the exported statistics-chart configs back to the chart service; archives without
     * that key are skipped.
     */
    private static void importStatCards(JSONObject config) {
        if (!config.containsKey("qingCardConfigs")) {
            return;
        }
        JSONArray models = config.getJSONArray("qingCardConfigs");
        QING_PROXY_SERVICE.importNoCodeCards(models.toJavaList(String.class));
    }

    /**
     * Imports every exported workflow and returns a map from old model id to new model id; the
     * first failed import aborts with RestApiException. A second pass rewrites id references among
     * the imported models. For example, with 100 mapped to 205, a published model whose data
     * contains "100" gets "205" substituted, is saved and republished.
     */
    private static Map<String, Long> importWf(JSONObject config) {
        if (!config.containsKey(WF_MODELS)) {
            return new HashMap<>();
        }
        JSONObject models = config.getJSONObject(WF_MODELS);
        Map<String, Long> idMap = new HashMap<>(models.size());
        for (Map.Entry<String, Object> modelEntry : models.entrySet()) {
            String oldModelId = modelEntry.getKey();
            String model = (String) modelEntry.getValue();
            Map<String, Object> result = NoCodeWorkflowServiceHelper.importProcessFileContent(model);
            // A missing success flag counts as failure.
            boolean success = (boolean) result.getOrDefault("success", false);
            if (!success) {
                log.debug("导入流程失败:\n" + JSONObject.toJSONString(result) + "\nmodel:\n" + model);
                throw new RestApiException("导入流程失败");
            }
            idMap.put(oldModelId, (Long) result.get(MODEL_ID));
        }
        for (Map.Entry<String, Long> entry : idMap.entrySet()) {
            try {
                Long modelId = entry.getValue();
                // Models whose id did not change need no rewriting.
                if (entry.getKey().equals(entry.getValue().toString())) {
                    //导入旧模型id和返回的相同
                    continue;
                }
                ProcessModel process = NoCodeWorkflowServiceHelper.getProcess(modelId);
                // Unpublished models are neither rewritten nor republished.
                if (StringUtils.isBlank(process.getEntityNumber())) {
                    //未发布
                    continue;
                }
                String data = process.getData();
                boolean needSave = false;
                // Every old id is searched as a plain substring of the process data and replaced
                // in full.
                for (Map.Entry<String, Long> idEntry : idMap.entrySet()) {
                    String oldModelId = idEntry.getKey();
                    if (data.contains(oldModelId)) {
                        data = data.replace(oldModelId, idEntry.getValue().toString());
                        needSave = true;
                    }
                }
                if (needSave) {
                    process.setData(data);
                    NoCodeWorkflowServiceHelper.saveProcess(process);
                    NoCodeWorkflowServiceHelper.publishProcess(modelId, Maps.of("ignoreValidateInfo", true));
                }
            } catch (Exception e) {
                log.error("导入流程失败: {}", e.getMessage(), e);
                throw new RestApiException("导入流程失败");
            }
        }

        return idMap;
    }


    /**
     * Rebuilds each exported role as a new RolePerm and saves it. Org assignments are cleared.
     * System roles are assigned to the importing user only, and other roles to no one. Unknown
     * appManageType or appUseType names make valueOf throw, which importAppFromZip turns into the
     * generic import error.
     */
    private static void importRoles(JSONObject config) {
        JSONArray roles = config.getJSONArray("roles");
        log.info(roles.toJSONString());
        ArrayList<RolePerm> list = new ArrayList<>();
        for (int i = 0; i < roles.size(); i++) {
            JSONObject r = roles.getJSONObject(i);
            RolePerm role = new RolePerm();
            role.setAssignOrgIds(Collections.emptySet());
            role.setId(r.getString("id"));
            role.setAppId(r.getString("appId"));
            role.setSystem(r.getBoolean("system"));
            if (role.isSystem()) {
                role.setAssignUserIds(Collections.singleton(RequestContext.get().getCurrUserId()));
            } else {
                role.setAssignUserIds(Collections.emptySet());
            }
            role.setAppManageType(AppManageTypeEnum.valueOf(r.getString("appManageType")));
            role.setSortCode(r.getInteger("sortCode"));
            role.setAppUseType(AppUseTypeEnum.valueOf(r.getString("appUseType")));
            role.setName(r.getString("name"));
            JSONObject permMap = r.getJSONObject("entityNumberPermMap");
            role.setEntityNumberPermMap(rebuildPermMap(permMap));
            list.add(role);
        }
        list.forEach(NoCodePermissionServiceHelper::saveRolePerm);
    }

    /**
     * Rebuilds the permission map entry by entry, keeping the exported keys and converting each
     * JSON value with rebuildPerm.
     */
    private static Map<String, EntityPerm> rebuildPermMap(JSONObject map) {
        HashMap<String, EntityPerm> ret = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String fid = entry.getKey();
            JSONObject value = (JSONObject) entry.getValue();
            ret.put(fid, rebuildPerm(value));
        }
        return ret;
    }

    /**
     * Restores one entity permission from its entityId, entityNumber, permItemMap and dataRule
     * fields.
     */
    private static EntityPerm rebuildPerm(JSONObject p) {
        EntityPerm perm = new EntityPerm(p.getString("entityId"), p.getString("entityNumber"));
        perm.setPermItemMap(rebuildPermItemMap(p.getJSONObject("permItemMap")));
        perm.setDataRule(rebuildDataRule(p.getJSONObject("dataRule")));
        return perm;
    }

    /**
     * Restores a data rule's id, type and rule text; the type must name a DataRuleTypeEnum
     * constant.
     */
    private static DataRule rebuildDataRule(JSONObject dataRule) {
        DataRule ret = new DataRule();
        ret.setId(dataRule.getLong("id"));
        ret.setType(DataRuleTypeEnum.valueOf(dataRule.getString("type")));
        ret.setNoCodeRule(dataRule.getString("noCodeRule"));
        return ret;
    }

    /**
     * Converts each permission item by key, keeping the exported keys unchanged.
     */
    private static Map<String, PermItem> rebuildPermItemMap(JSONObject permItemMap) {
        HashMap<String, PermItem> ret = new HashMap<>();
        for (Map.Entry<String, Object> entry : permItemMap.entrySet()) {
            String key = entry.getKey();
            JSONObject value = (JSONObject) entry.getValue();
            ret.put(key, rebuildPermItem(value));
        }
        return ret;
    }

    /**
     * Restores the properties hidden by this permission item; duplicate names collapse in the set.
     */
    private static PermItem rebuildPermItem(JSONObject value) {
        PermItem ret = new PermItem(value.getString("id"));
        JSONArray array = value.getJSONArray("noPermProperties");
        HashSet<String> hides = new HashSet<>();
        for (int i = 0; i < array.size(); i++) {
            String hide = array.getString(i);
            hides.add(hide);
        }
        ret.setNoPermProperties(hides);
        return ret;
    }

    // 导入应用前置检查：应用或表单已存在时不允许导入
    private static void preImportCheck(JSONObject config) {
        String appId = config.getString("appId");
        boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", appId);
        if (exists) {
            throw new RestApiException("存在相似应用“" + config.getString("appName") + "”，请删除后再导入");
        }
        JSONArray formIds = config.getJSONArray(FORM_IDS);
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < formIds.size(); i++) {
            String id = formIds.getString(i);
            ids.add(id);
        }
        if (!ids.isEmpty()) {
            QFilter filter = new QFilter(PROP_ID, "in", ids);
            DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", PROP_ID, new QFilter[]{filter});
            if (forms.length > 0) {
                Set<String> fids = Arrays.stream(forms).map(dy -> dy.getString(PROP_ID)).collect(Collectors.toSet());
                throw new RestApiException("表单已存在，表单id：" + String.join(",", fids));
            }
        }
    }

    /**
     * Parses config.json from the given directory. Lines are joined without separators, which is
     * lossless for JSON because raw line breaks can only occur as whitespace between tokens.
     */
    public static JSONObject readConfig(String app) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(app + File.separator + "config.json"))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return JSONObject.parseObject(builder.toString());
        }
    }

    /**
     * Replays the SQL files registered under the config key named by the path's last segment
     * ("sqls" or "datas"). Each file is resolved inside path and must canonically lie under it.
     * For example, an entry named "../x" resolves outside and raises IOException before anything
     * runs.
     */
    private static void importSql(String path, JSONObject config) throws IOException {
        String key = path.substring(path.lastIndexOf(File.separator) + 1);
        if (config.containsKey(key)) {
            JSONArray sqls = config.getJSONArray(key);
            for (int i = 0; i < sqls.size(); i++) {
                JSONObject obj = sqls.getJSONObject(i);
                String db = obj.getString("db");
                String sql = obj.getString("sql");
                File file = new File(path, sql + ".sql");
                if (!file.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
                    throw new IOException("invalid file:" + sql);
                }
                doInsertSql(db, file.getPath());
            }
        }
    }

    /**
     * Reads the file line by line, replacing #{uid} with the current user's id. Lines are
     * collected until one ends a statement, and multi-line statements are rejoined with "\n". The
     * delimiter is stripped, and statements run in batches joined without separators, each already
     * ending with ";". A batch runs once the list exceeds 1000, so 1001 statements go in one call
     * and any remainder runs at the end.
     */
    private static void doInsertSql(String db, String sql) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(sql))) {
            List<String> list = new ArrayList<>();
            long uid = RequestContext.get().getCurrUserId();
            String u = String.valueOf(uid);
            String line;
            StringBuilder sqlLineBuilder = new StringBuilder(128);
            while ((line = reader.readLine()) != null) {
                line = line.replaceAll("#\\{uid\\}", u);
                sqlLineBuilder.append(line);
                if (isSqlLineEnd(line)) {
                    list.add(sqlLineBuilder.toString().replace(LINE_DELIMITER, ""));
                    sqlLineBuilder.setLength(0);
                    if (list.size() > 1000) {
                        DBRoute dbKey = DBRoute.of(db);
                        DB.execute(dbKey, String.join("", list));
                        list.clear();
                    }
                } else {
                    sqlLineBuilder.append("\n");
                }
            }
            if (!list.isEmpty()) {
                DBRoute dbKey = DBRoute.of(db);
                DB.execute(dbKey, String.join("", list));
                list.clear();
            }
        }
    }

    /**
     * A statement ends at the delimiter written by wirteSql2File or, for files without it, at a
     * line ending in ");".
     */
    private static boolean isSqlLineEnd(String line) {
        return line.endsWith(LINE_DELIMITER) || line.endsWith(");");
    }

    /**
     * Deploys metadata files by suffix. Names ending in "app" or "appx" are app metadata; names
     * ending in "dym" or "dymx" are form metadata. Forms are deployed under the first id the app
     * deploy returned, then runtime metadata is rebuilt for every deployed app and form. With no
     * app file the id set is empty and next() throws, which import reports as the generic error.
     */
    private static List<String> importMeta(String path) throws IOException {
        File directory = new File(path);
        ArrayList<String> apps = new ArrayList<>();
        ArrayList<String> forms = new ArrayList<>();
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && (file.getName().endsWith("app") || file.getName().endsWith("appx"))) {
                        readContent(file, apps);
                    } else if (file.isFile() && (file.getName().endsWith("dym") || file.getName().endsWith("dymx"))) {
                        readContent(file, forms);
                    }
                }
            }
        }
        Set<String> appIds = new HashSet<>();
        for (String app : apps) {
            List<String> appids = AppMetaServiceHelper.deployAppMetadata(app, "2HGKCE94QELW");
            appIds.addAll(appids);
        }
        String bizAppId = appIds.iterator().next();

        Set<String> formIds = new HashSet<>();
        for (String form : forms) {
            List<String> ids = MetadataDao.deployMetadata(form, null, bizAppId);
            formIds.addAll(ids);
        }
        // rebuild AppMeta RunTimeEntity
        for (String appid : appIds) {
            MetadataDao.rebuildRuntimeAppMetaById(appid);
        }
        // rebuild form RunTimeEntity
        for (String formId : formIds) {
            MetadataDao.rebuildRuntimeMetaById(formId);
        }
        return forms;
    }

    /**
     * 重导入表单元数据
     */
    private static void reImportFormMeta(String appId, List<String> forms, Map<String, Long> idMap) {
        Set<String> formIds = new HashSet<>(forms.size());
        for (String form : forms) {
            boolean needDeploy = false;
            for (Map.Entry<String, Long> idMapEntry : idMap.entrySet()) {
                if (form.contains(idMapEntry.getKey())) {
                    form = form.replace(idMapEntry.getKey(), idMapEntry.getValue().toString());
                    needDeploy = true;
                }
            }
            if (needDeploy) {
                List<String> ids = MetadataDao.deployMetadata(form, null, appId);
                formIds.addAll(ids);
            }
        }
        // rebuild form RunTimeEntity
        for (String formId : formIds) {
            MetadataDao.rebuildRuntimeMetaById(formId);
        }
    }

    /**
     * Appends the file's lines joined without separators as one string to list.
     */
    private static void readContent(File file, List<String> list) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            list.add(builder.toString());
        }
    }

    // 防止目录遍历攻击
    private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        String name = zipEntry.getName();
        if (!name.endsWith(".sql") && !name.endsWith(".json") && !name.endsWith(".app") && !name.endsWith(".appx")
                && !name.endsWith(".dym") && !name.endsWith(".dymx")) {
            throw new IOException("invalid file:" + name);
        }

        File destFile = new File(destinationDir, name);

        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return destFile;
    }

    /**
     * 获取应用创建者用户ID
     */
    public static Optional<Long> getAppCreator(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp", "creater");
        if (Objects.nonNull(app)) {
            return Optional.of(app.getDynamicObject("creater").getLong("id"));
        }
        return Optional.empty();
    }


}
