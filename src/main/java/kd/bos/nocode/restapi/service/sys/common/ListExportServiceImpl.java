/*
 * Serves list export over REST: any path containing "/export" is matched, and the URL text after
 * that marker picks submit, progress, download, cancel or column listing. A submit checks the
 * form, filters, chosen columns and export permission, then gives ExportHelper an ExportConfig and
 * a query builder, and ExportHelper answers with a task id. Later calls send that task id in the
 * first data map, and download and cancel accept the stored task record only when its creator is
 * the current user. Every action reads its input from the first entry of the request data list and
 * replies with start and end timestamps.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeGraphicDisplayProp;
import kd.bos.nocode.ext.property.NoCodeRichTextProp;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.ExportHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.vo.ExportConfig;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.ArrayUtils;

/**
 * <pre>
 *   页面列表导出功能
 * example：
 *   1.导出 .../export
 *   2.查询进度 .../export/progress
 *   3.查询完成下载信息 .../export/download
 *   4.取消导出 .../export/cancel
 *   5.可导出的列 .../export/cols
 * </pre>
 *
 */
public class ListExportServiceImpl implements SaveRestApiService {
    /**
     * The same pattern both matches the path and splits the URL. The optional slash lets
     * ".../export" and ".../export/" both mean submit, while ".../export/progress" splits into a
     * prefix and "progress".
     */
    private static final String REGEX = "/export/?";
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    /**
     * Algorithm names for the two queries, each suffixed with the form id: the counting query in
     * preCheck uses the check prefix, and the export query uses the plain one.
     */
    private static final String ALGO_PREFIX = "nocode.export.";
    private static final String ALGO_CHECK_PREFIX = "nocode.export.check.";
    /**
     * Upper bound on rows matched by the request filters, enforced before any task is submitted.
     */
    private static final int EXPORT_MAX_COUNT = 10000000;

    /**
     * Entity holding export task records; the task id sent by clients is loaded as this entity's
     * primary key.
     */
    private static final String FORM_RECORD ="bos_nocode_export_record";
    private static final String TASK_ID = "taskId";
    private static final String STATUS = "status";
    public static final ListSchemaService LIST_SCHEMA_SERVICE = ListSchemaService.create();

    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    private String getAction(RestApiSaveParam param) {
        // Only split[1] becomes the action. For ".../export/cancel" that is "cancel". For a URL
        // ending in "/export" or "/export/", split drops the trailing empty string, leaving one
        // element, so the action stays "".
        String url = param.getRequest().getUrl();
        String[] split = url.split(REGEX);
        String action = "";
        if (split.length > 1) {
            action = split[1];
        }
        return action;
    }

    @Override
    public RestApiServiceData execute(RestApiSaveParam param) {
        String action = getAction(param);
        // An empty action means a new export, and any other unknown action is rejected instead of
        // falling back to submit.
        switch (action) {
            case "progress":
                return queryProgress(param);
            case "download":
                return download(param);
            case "cancel":
                return cancel(param);
            case "cols":
                return listCols(param);
            case "":
                return submit(param);
            default:
                throw new RestApiException("unknown request");
        }
    }

    private RestApiServiceData<RestApiQuerySingleResult> download(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        Map<String, Object> dataMap = param.getDataList().get(0);
        String taskId = (String) dataMap.get(TASK_ID);
        // Tasks that are missing or belong to another user both give "unknown task", so the
        // message does not reveal which case applied.
        DynamicObject entity = loadOwnTask(taskId);
        if (entity == null) {
            throw new RestApiException("unknown task");
        }
        int status = entity.getInt(STATUS);
        // Links are only returned once the task is finished. For any other status, the error
        // carries the combo item's display name rather than its raw stored value.
        if (ExportHelper.TaskStatus.find(status) != ExportHelper.TaskStatus.finished) {
            String statusName = "";
            // Scans the record's properties for the one named status and casts it to ComboProp to
            // turn the stored value into its item name.
            for (IDataEntityProperty property : entity.getDataEntityType().getProperties()) {
                if (property.getName().equals(STATUS)) {
                    ComboProp prop = (ComboProp) property;
                    statusName = prop.getItemByName(entity.getString(STATUS));
                    break;
                }
            }
            throw new RestApiException("invalid task status:" + statusName);
        }
        String urls = entity.getString("urls");
        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        Map<String, Object> row = new HashMap<>();
        List<String> list = new ArrayList<>();
        // The urls field holds a JSON array of stored paths, and each one is widened to a full
        // attachment URL in array order.
        JSONArray urlArray = JSON.parseArray(urls);
        for (int i = 0; i < urlArray.size(); i++) {
            String path = urlArray.getString(i);
            list.add(UrlService.getAttachmentFullUrl(path));
        }
        row.put("urls", list);
        result.setRow(row);
        result.setTotalCount(1);
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    private void preCheck(RestApiSaveParam param) {
        // The form id comes from the request body and is set on both the param and its request
        // before filters are built, so the filter builder works on the requested form.
        Map<String, Object> dataMap = param.getDataList().get(0);
        String formid = (String) dataMap.get("formid");
        param.setFormId(formid);
        param.getRequest().setFormId(formid);
        Pair<Boolean, QFilter[]> qFilters = FilterUtil.getQFilters((RestApiParam) param);
        int count = 0;
        // Counts only the ids matched by the request filters, and try-with-resources closes the
        // DataSet even if counting fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                ALGO_CHECK_PREFIX + formid, formid, "id", qFilters.getValue(), null)) {
            count = dataSet.count("id", false);
        }
        if (count > EXPORT_MAX_COUNT) {
            throw new RestApiException("导出数据量超限,当前导出数据量上限:%s", EXPORT_MAX_COUNT);
        }
        // Without a "selects" key the array stays empty, so no column is checked here.
        String[] keys = new String[0];
        try {
            if (dataMap.containsKey("selects")) {
                String selects = (String) dataMap.get("selects");
                keys = selects.split(",");
            }
        } catch (Exception e) {
            throw new RestApiException(e);
        }
        // Each selected key must be one of the entity's fields and must pass canExport for the
        // current mode. An unknown key or a blocked type fails the whole request.
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(formid);
        Map<String, IDataEntityProperty> fields = dataEntityType.getAllFields();
        if (keys.length > 0) {
            for (String key : keys) {
                IDataEntityProperty property = fields.get(key);
                if (property == null) {
                    throw new RestApiException("unknown property:" + key);
                }
                if (!canExport(property, param)) {
                    throw new RestApiException("unsupported export property:" + key);
                }
            }
        }
    }

    private boolean canExport(IDataEntityProperty property, RestApiSaveParam param) {
        // The att flag flips the rule: attachment mode accepts only attachment fields, and normal
        // mode rejects attachments, pictures, rich text, graphic display fields and entries.
        if (isAttachmentExport(param)) {
            // 在启用了att参数的情况下，仅导出附件字段
            return property instanceof NoCodeAttachmentProp;
        } else {
            return !(property instanceof NoCodeAttachmentProp) &&
                    !(property instanceof PictureProp) &&
                    !(property instanceof NoCodeRichTextProp) &&
                    !(property instanceof NoCodeGraphicDisplayProp) &&
                    !(property instanceof EntryProp);
        }
    }

    // 可导出字段列表
    private RestApiServiceData listCols(RestApiSaveParam param) {
        // verifyFuncPerm fails the request when export permission is missing. The rest lists the
        // form's direct fields minus those the user may not view, each with its key, localized
        // name, canExport flag for the current att mode, and a reason when blocked.
        long start = System.currentTimeMillis();
        Map<String, Object> dataMap = param.getDataList().get(0);
        String formid = (String) dataMap.get("formid");
        MetadataDao.getAppNumberByEntityNumber(formid);
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.export, formid);
        Map<String, IDataEntityProperty> fields = ListConfigUtils.getDirectFields(formid);
        // 过滤权限
        Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(formid);
        for (String field : hides) {
            fields.remove(field);
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
            Map<String, Object> row = Maps.of("key", entry.getKey(),
                    "name", entry.getValue().getDisplayName().getLocaleValue());
            boolean canExport = canExport(entry.getValue(), param);
            row.put("canExport", canExport);
            if (!canExport) {
                row.put("reason", "此表单内容的类型不支持导出");
            }
            rows.add(row);
        }
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        RestApiQueryResult result = new RestApiQueryResult();
        result.setRows(rows);
        result.setTotalCount(rows.size());
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    private RestApiServiceData<RestApiQuerySingleResult> submit(RestApiSaveParam param) {
        // 导出前预检查
        preCheck(param);
        boolean attachmentExport = isAttachmentExport(param);
        long start = System.currentTimeMillis();
        Map<String, Object> dataMap = param.getDataList().get(0);
        String formid = (String) dataMap.get("formid");
        String schemaId = (String) dataMap.get("schemaId");
        if(attachmentExport) {
            // 在启用了att参数的情况下，当前用户不具备导出权限时，返回noExportPerm属性值的结果
            boolean hasExportPerm = NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.export, formid);
            // Without permission, attachment mode answers successfully with noExportPerm=true
            // instead of throwing as the normal path does, and no task is created.
            if (!hasExportPerm) {
                RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
                RestApiQuerySingleResult result = new RestApiQuerySingleResult();
                Map<String, Object> row = new HashMap<>();
                row.put("noExportPerm", true);
                result.setRow(row);
                response.setData(result);
                return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
            }
        }else{
            NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.export, formid);
        }

        // 获取过滤条件
        param.setFormId(formid);
        param.getRequest().setFormId(formid);
        Pair<Boolean, QFilter[]> qFilters = FilterUtil.getQFilters((RestApiParam) param);
        String[] keys = new String[0];
        // The query always selects id. In attachment mode each selected key adds its base data id
        // under the key's own name. For example, selects "a1,a2" gives "id,a1.fbasedataid as
        // a1,a2.fbasedataid as a2".
        StringBuilder selectFields = new StringBuilder("id");
        try {
            if (dataMap.containsKey("selects")) {
                String selects = (String) dataMap.get("selects");
                keys = selects.split(",");
                if (attachmentExport) {
                    // 附件字段，直接取引用字段id
                    for (String key : keys) {
                        selectFields.append(",")
                                .append(key).append(".fbasedataid as ").append(key);
                    }
                }
            }
        } catch (Exception e) {
            throw new RestApiException(e);
        }
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(formid);
        // 生成导出配置
        ExportConfig config = new ExportConfig(dataEntityType, formid);
        // Selected keys set the column order of the export, and without selects the config keeps
        // its own default columns.
        if (keys.length > 0) {
            config.setColSeq(Arrays.asList(keys));
        }

        config.setAttachmentExport(isAttachmentExport(param));

        String orderBy = (String) dataMap.get("order_by");
        // A missing or empty order_by falls back to id.
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "id";
        }
        ExportHelper exporter = new ExportHelper();
        String finalOrderBy = orderBy;
        QFilter[] filters = qFilters.getValue();
        long uid = RequestContext.get().getCurrUserId();
        // The user's view data rule filter is added to the request filters, and a schemaId adds
        // that schema's filters as well. A non-numeric schemaId makes Long.parseLong throw.
        QFilter filter = NoCodePermissionServiceHelper.getDataRuleFilter(uid, formid, PermItemEnum.VIEW);
        filters = (QFilter[]) ArrayUtils.addAll(filters, filter);
        if (StringUtils.isNotEmpty(schemaId)) {
            QFilter[] schemaFilters = ListSchemaService.create().getSchemaFilters(Long.parseLong(schemaId));
            filters = (QFilter[]) ArrayUtils.addAll(filters, schemaFilters);
        }
        // The lambda needs effectively final copies of the filters and select list.
        QFilter[] finalFilters = filters;
        String finalSelectFields = selectFields.toString();
        // The builder defers the query until ExportHelper runs it for this task.
        exporter.setDataSetBuilder(() -> QueryServiceHelper.queryDataSet(
                ALGO_PREFIX + formid, formid, finalSelectFields, finalFilters, finalOrderBy));
        String taskId = exporter.submit(config);
        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        Map<String, Object> row = new HashMap<>();
        row.put(TASK_ID, taskId);
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        result.setRow(row);
        result.setTotalCount(1);
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    private RestApiServiceData<RestApiQuerySingleResult> queryProgress(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        Map<String, Object> dataMap = param.getDataList().get(0);
        String taskId = (String) dataMap.get(TASK_ID);
        // Fails with "unknown task" when no record has this id.
        boolean exists = QueryServiceHelper.exists(FORM_RECORD,taskId);
        if (!exists) {
            throw new RestApiException("unknown task");
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskId,FORM_RECORD);
        // The progress is used as a fraction and scaled by 100, so 0.37 is reported as 37.0. A
        // reading of 0 on a finished task is reported as 100, as the existing note says.
        double progress = ExportHelper.getProgress(taskId);
        // 进度为0而任务已完成时，返回进度为100%
        if (progress == 0) {
            int s = record.getInt(STATUS);
            ExportHelper.TaskStatus status = ExportHelper.TaskStatus.find(s);
            if (status == ExportHelper.TaskStatus.finished) {
                progress = 1;
            }
        }
        progress = progress * 100;
        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        Map<String, Object> row = new HashMap<>();
        row.put("progress", progress);
        // Status is returned as the record's raw stored value, not the display name that download
        // uses in its error.
        row.put(STATUS, record.getString(STATUS));
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        result.setRow(row);
        result.setTotalCount(1);
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    private RestApiServiceData<RestApiQuerySingleResult> cancel(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        Map<String, Object> dataMap = param.getDataList().get(0);
        String taskId = (String) dataMap.get(TASK_ID);
        // The && short-circuit calls ExportHelper.cancel only for the user's own existing task.
        // Missing or foreign tasks give canceled=false instead of an error.
        boolean canceled = loadOwnTask(taskId) != null && ExportHelper.cancel(taskId);
        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        Map<String, Object> row = new HashMap<>();
        row.put("canceled", canceled);
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        result.setRow(row);
        result.setTotalCount(1);
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    /** 当前用户自己的导出任务记录；不存在或是别人的任务时为 null */
    private DynamicObject loadOwnTask(String taskId) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskId, FORM_RECORD);
        // Ownership is the createrfield value compared as a long with the current request user's
        // id.
        return record != null && record.getLong("createrfield") == RequestContext.get().getCurrUserId() ? record : null;
    }

    private boolean isAttachmentExport(RestApiSaveParam param) {
        // A missing att query parameter defaults to "false". Boolean.parseBoolean ignores case, so
        // only a value of "true" in any case enables attachment mode.
        return Boolean.parseBoolean((String) param.getRequest().getHttpQueryString().getOrDefault("att","false"));
    }
}
