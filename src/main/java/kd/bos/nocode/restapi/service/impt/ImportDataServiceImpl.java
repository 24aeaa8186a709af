/*
 * Serves the import REST endpoints. It picks an action from the URL text after "/import" and
 * routes the request to one of four handlers: uploading data, polling progress, cancelling, or
 * downloading a template. An upload first streams the cached Excel file through a row handler that
 * checks the header rows against the target form. If the file passes, the upload saves an import
 * log record and dispatches a real-time scheduled job, and returns that job's task id. The job
 * form info and task parameters are cached under task-id keys, which cancel reads back. Poll reads
 * a progress JSON entry under another task-id key.
 */
package kd.bos.nocode.restapi.service.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiImportCancelResult;
import kd.bos.nocode.restapi.api.result.RestApiImportProgress;
import kd.bos.nocode.restapi.api.result.RestApiImportResult;
import kd.bos.nocode.restapi.api.result.RestApiLoadTemplateResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.TimeService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class ImportDataServiceImpl implements SaveRestApiService {

    // 日志
    private static final Log log = LogFactory.getLog(ImportDataServiceImpl.class);
    // 匹配的正则
    private static final String REGEX = "/import/?";
    /**
     * Compiled once and used by match, which accepts any path containing "/import", with or
     * without a trailing slash.
     */
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    private final String IMPORTERRORMEG_0 = "数据模板格式错误，请上传正确格式的数据模板。 请检查数据模板来源是否为无代码平台中下载的模板";
    private final String IMPORTERRORMEG_1 = "不支持查询实体导入";
    private final String IMPORTERRORMEG_2 = "未解析到有效数据，请录入数据后再试";
    private static final String IMPORTCACHEKEY = "Cached_Import_Logger_ByTaskId:";
    private static final String CANCEL_IMPORT = "Cancel_Import_ByTaskId:";
    public static final String CACHEKEY_JOBFORMINFO = "Import_Jobforminfo_ByTaskId:";
    public static final String NOCODE_IMPORT_TASKID = "Import_TaskParam_ByTaskId:";

    /**
     * Keyed by column index; holds the row-3 cells of a new-layout template after handleDataRow
     * runs.
     */
    private Map<Integer, String> allFieldNumber = new HashMap<>(16);
    private Map<Integer, String> allFieldName = new HashMap<>(16);
    /**
     * Set by importData and then read by startImport, createImportlog and buildJobFormInfo, so
     * these values must be assigned before a task is dispatched.
     */
    private String billFormId = "";
    private String billFormName = "";

    private static final String PROGRESS = "progress";

    /**
     * One shared distributed cache region that holds all task-id keyed entries: job form info,
     * task parameters, cancel flags and progress.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("NOCODE_IMPORT", new DistributeCacheHAPolicy(true, true));


    @Override
    public boolean match(String path) {
        // Uses find rather than matches, so "/import" may appear anywhere in the path.
        return PATTERN.matcher(path).find();
    }

    /**
     * Takes the text between the first and second "/import/" match. For example, ".../import/poll"
     * splits into [".../", "poll"] and yields "poll". A URL with nothing after the match yields
     * "", which execute rejects as an unknown request.
     */
    private String getAction(RestApiSaveParam param) {
        String url = param.getRequest().getUrl();
        String[] split = url.split(REGEX);
        String action = "";
        if (split.length > 1) {
            action = split[1];
        }
        return action;
    }

    /**
     * 按请求路径分发导入相关操作
     *
     * @param param 请求参数
     * @return 处理结果
     */
    @Override
    public RestApiServiceData execute(RestApiSaveParam param) {
        // Action names are compared case-sensitively, so "downloadTemplate" must match exactly.
        String action = getAction(param);
        switch (action) {
            case "importdata":
                // 导入数据
                return importData(param);
            case "poll":
                // 查询导入进度
                return queryProgress(param);
            case "cancel":
                // 取消导入
                return cancel(param);
            case "downloadTemplate":
                // 下载字段模板
                return downloadTemplate(param);
            default:
                throw new RestApiException("unknown request");
        }
    }


    /**
     * Expects the first entry of the data list to be a map with fileUrl, appId and formId. A
     * missing key fails on toString before any validation.
     */
    private RestApiServiceData<RestApiImportResult> importData(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        //获取入参中内容
        Map<String, Object> importParam = (Map<String, Object>) param.getDataList().get(0);
        String url = importParam.get("fileUrl").toString();
        String appId = importParam.get("appId").toString();
        billFormId = importParam.get("formId").toString();
        // Checks the import permission before any file is read or any log record is created.
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum._import, billFormId);

        FormConfig formConfig = FormMetadataCache.getFormConfig(billFormId);
        billFormName = formConfig.getCaption().getLocaleValue();

        RestApiResponse<RestApiImportResult> response = new RestApiResponse<>();
        RestApiImportResult restApiImportResult = new RestApiImportResult();

        // A non-null result is a validation failure and is returned as is. Null means the file may
        // be imported.
        RestApiServiceData<RestApiImportResult> resolveResults = resolve(start, url, billFormId);
        if (resolveResults != null) {
            return resolveResults;
        }

        // 生成导入日志并派发导入任务，得到taskId
        String taskId = startImport();

        Map<String, String> taskParam = new HashMap<>();
        taskParam.put("url", url);
        taskParam.put("appId", appId);
        taskParam.put("billFormId", billFormId);
        taskParam.put("billFormName", billFormName);

        // Stored under the task id so the dispatched job can find the file URL and form ids,
        // serialized as a JSON string.
        cache.put(NOCODE_IMPORT_TASKID + taskId, SerializationUtils.toJsonString(taskParam));
        restApiImportResult.setTaskId(taskId);
        response.setData(restApiImportResult);

        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    /**
     * Reads the uploaded file from the temp file cache and lets handleDataRow validate row by row.
     * The arrays and entityRow are captured by the anonymous handler, so the handler's writes are
     * visible here after read returns.
     */
    private RestApiServiceData<RestApiImportResult> resolve(long start, String url, String billFormId) {
        RestApiResponse<RestApiImportResult> response = new RestApiResponse<>();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 从文件中获得模板
        try (InputStream in = tempFileCache.getInputStream(url)) {
            // [0]实体名在第二列 [1]新模板 [2]解析到数据 [3]模板校验通过
            boolean[] condition = {false, true, false, false};
            // 实体信息行
            Map<Integer, String> entityRow = new HashMap<>();
            // 各行是否已校验
            boolean[] reallyVerified = {false, false, false, false};
            // excel解析
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    handleDataRow(row, reallyVerified, billFormId, condition, entityRow);
                }
            }, true);
            // condition[3] is set only when row 0 names this form. A file whose first row is
            // missing or does not parse therefore ends here.
            if (!condition[3]) {
                log.debug(IMPORTERRORMEG_0);
                throw new KDBizException(IMPORTERRORMEG_0);
            }
            // The header passed, but no non-empty row appeared past the header rows, so the user
            // is told there is no data.
            if (!condition[2]) {
                return RestApiServiceData.ofFalse("-1", IMPORTERRORMEG_2
                        , response, System.currentTimeMillis() - start);
            }

        } catch (KDBizException e) {
            // handleDataRow stops parsing by throwing. Only an error code of "ValidFile" is
            // treated as a pass; every other business exception becomes a failure response
            // carrying its message.
            ErrorCode code = e.getErrorCode();
            if (code != null && "ValidFile".equalsIgnoreCase(code.getCode())) {
                // 校验通过，可进行导入
            } else {
                return RestApiServiceData.ofFalse("-1", e.getMessage()
                        , response, System.currentTimeMillis() - start);
            }
        } catch (Throwable e) {
            // Any other error, including I/O on the cached file, is reported with the generic
            // template-format message.
            log.debug(IMPORTERRORMEG_0, e);
            return RestApiServiceData.ofFalse("-1", IMPORTERRORMEG_0
                    , response, System.currentTimeMillis() - start);
        }
        return null;
    }

    /**
     * Validates the template layout. Row 0 holds the entity name, row 2 the field names, and data
     * starts at row 3 for the old layout or row 4 for the new one. reallyVerified records which
     * header rows were actually seen.
     */
    private void handleDataRow(SheetHandler.ParsedRow row,
                               boolean[] reallyVerified,
                               String billFormId,
                               boolean[] condition,
                               Map<Integer, String> entityRow) {
        // The query-entity check runs here, so it happens only when the sheet has a row 0.
        if (row.getRowNum() == 0) {
            reallyVerified[0] = true;
            MainEntityType entityType = EntityMetadataCache
                    .getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(billFormId));
            if (entityType instanceof QueryEntityType) {
                // 查询实体暂不支持导入，提示
                throw new KDBizException(IMPORTERRORMEG_1);
            }
            // 默认根据单据校验模板
            String entityName = row.get(0);
            // The entity name sits in column 0, or in column 1 when column 0 is empty.
            // condition[0] records the second case so that row 2 is read from the same column.
            if (StringUtils.isEmpty(entityName)) {
                entityName = row.get(1);
                condition[0] = true;
            }
            if (entityName == null) {
                log.debug(IMPORTERRORMEG_0);
                throw new KDBizException(IMPORTERRORMEG_0);
            }
            // The name must look like "caption # formId", compared case-insensitively with
            // billFormId. For example, "Expense # ab_form" passes for billFormId "ab_form", while
            // "Expense" alone splits into one part and fails.
            if (!entityName.contains("unitTest") && (entityName.split(" # ").length < 2
                    || !entityName.split(" # ")[1].equalsIgnoreCase(billFormId))) {
                log.debug(IMPORTERRORMEG_0);
                throw new KDBizException(IMPORTERRORMEG_0);
            }
            entityRow.putAll(row.getData());
            // 数据模板正确
            condition[3] = true;
        } else if (row.getRowNum() == 1) {
            reallyVerified[1] = true;
        } else if (row.getRowNum() == 2) {
            reallyVerified[2] = true;
            if (row.isEmpty()) {
                log.debug(IMPORTERRORMEG_0);
                throw new KDBizException(IMPORTERRORMEG_0);
            }
            Map<Integer, String> nameRow = row.getData();
            // 字段名不含" # "时为新模板，字段名与编码分行存放
            condition[1] = !nameRow.get(condition[0] ? 1 : 0).contains(" # ");
        } else if (row.getRowNum() > (condition[1] ? 3 : 2)) {
            // 数据行：解析到非空数据且前几行均已校验，则模板校验通过，反之校验不通过
            reallyVerified[3] = true;
            // Empty rows after the header are skipped, so trailing blank rows do not count as
            // data.
            if (!row.isEmpty()) {
                condition[2] = true;
                // Throwing stops the reader at the first real data row. The code "NEXT_SHEET" is
                // used only when rows 0 to 2 were all seen; otherwise the format error is thrown.
                if (reallyVerified[0] && reallyVerified[1] && reallyVerified[2]
                        && reallyVerified[3]) {
                    throw new KDBizException(new ErrorCode("NEXT_SHEET", "模板校验通过，已解析到数据"));
                }
                log.debug(IMPORTERRORMEG_0);
                throw new KDBizException(IMPORTERRORMEG_0);
            }
        }
        // In the new layout, row 3 matches no branch above and is kept here as the per-column
        // field row.
        if (condition[1] && row.getRowNum() == 3) {
            allFieldName = row.getData();
        }
    }

    private Set<String> getHeadField(Map<Integer, String> nameRow, Map<Integer, String> entityRow,
                                     boolean isNewTemplate) {
        Integer endIndex = Integer.MAX_VALUE;
        if (entityRow != null && entityRow.size() >= 2) {
            Map<Integer, String> sortedMap = new TreeMap<>(entityRow);
            endIndex = new ArrayList<>(sortedMap.keySet()).get(1);
        }
        Set<String> fields = new HashSet<>(10);
        String number = null;
        String[] nameSplit = null;
        for (Map.Entry<Integer, String> entry : nameRow.entrySet()) {
            number = entry.getValue();
            if (!isNewTemplate) {
                // 旧模板
                nameSplit = number.split(" # ");
                if (nameSplit.length == 2) {
                    number = nameSplit[1];
                    allFieldName.put(entry.getKey(), nameSplit[0]);
                }
            }
            if (entry.getKey() < endIndex) {
                fields.add(number);
            }
            allFieldNumber.put(entry.getKey(), number);
        }
        return fields;
    }

    /**
     * Saves the log record first because its primary key becomes the job's logId parameter.
     */
    private String startImport() {
        Object logIdObj = createImportlog(billFormId, "");
        String noCodelogId = logIdObj.toString();
        return dispatchTask(noCodelogId);
    }


    /**
     * Creates a log record with status values "C", "0" and type "1". The save returns an array,
     * and the first element's primary key is returned. The source form is linked only when
     * billFormId is non-blank.
     */
    private Object createImportlog(String billFormId, String name) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
        DynamicObject dyn = (DynamicObject) objType.createInstance();
        dyn.set("name", name);
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "0");
        dyn.set("createtime", new TimeService().now());
        dyn.set("importtype", "1");
        if (StringUtils.isNotBlank(billFormId)) {
            dyn.set("sourceObj_id", billFormId);
        }
        dyn = (DynamicObject) BusinessDataWriter.save(objType, new Object[]{dyn})[0];
        return dyn.getPkValue();
    }

    /**
     * 调用任务调度插件进行导入
     *
     * @param logId logId
     * @return 任务编号taskId
     */
    private String dispatchTask(String logId) {

        JobFormInfo jobFormInfo = buildJobFormInfo(logId);

        // Two cache entries are written after dispatch. The log id maps to the task id, and the
        // task id maps to the serialized job form info that cancel later deserializes to suspend
        // the job.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        cache.put("noCodeLogId:" + logId, taskId);
        cache.put(CACHEKEY_JOBFORMINFO + taskId, SerializationUtils.toJsonString(jobFormInfo));
        return taskId;
    }

    private JobFormInfo buildJobFormInfo(Object logId) {
        JobInfo jobInfo = new JobInfo();
        // Uses billFormName, so importData must set it before this runs.
        jobInfo.setName(String.format("导入 - %s", billFormName));
        jobInfo.setJobType(JobType.REALTIME);
        // Parses the current user id as a long, so a non-numeric id throws here.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByLang(Lang.get());
        // 微服务路由：
        String routeAppId = billFormId;
        if (StringUtils.isNotBlank(routeAppId)) {
            String subRouteAppId = routeAppId + ".import";
            // Routing prefers a service registered under "<formId>.import", for example
            // "ab_form.import". If that is not registered, it falls back to "imp-exp" when that is
            // registered, and otherwise uses the form id itself.
            if (subRouteAppId.equals(ServiceLookup.getServiceAppId(subRouteAppId))) {
                // If a dedicated import service has been registered for the form, use this microservice routing
                routeAppId = subRouteAppId;
            } else if ("imp-exp".equals(ServiceLookup.getServiceAppId("imp-exp"))) {
                // If the imp-exp service has been registered for the microservice, use this microservice routing
                routeAppId = "imp-exp";
            }
        }
        jobInfo.setAppId(routeAppId);
        // 任务执行类
        jobInfo.setTaskClassname("kd.bos.nocode.restapi.service.impt.NoCodeImportService");
        Map<String, Object> params = new HashMap<>();
        params.put("requestcontext", RequestContext.get());
        params.put("logId", logId);
        params.put("BillFormId", billFormId);
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // logId is placed both in the job parameters and in the form info's own parameter map.
        jobFormInfo.getParams().put("logId", logId);
        return jobFormInfo;
    }

    private RestApiServiceData queryProgress(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        // 获取入参
        Map<String, Object> importParam = (Map<String, Object>) param.getDataList().get(0);
        String taskId = importParam.get("taskId").toString();
        RestApiResponse<RestApiImportProgress> response = new RestApiResponse<>();
        RestApiImportProgress importProgressResult = new RestApiImportProgress();

        // When nothing is cached yet, or the entry was removed after a finished poll, the response
        // reports progress 0 and status "0".
        String cachedLogStr = (String) cache.get(IMPORTCACHEKEY + taskId);
        if (cachedLogStr == null) {
            importProgressResult.setProgress(0);
            importProgressResult.setStatus("0");
            response.setData(importProgressResult);
        } else {
            // Expects a JSON object with numeric total, failed and progress fields. A missing
            // field makes toString fail.
            JSONObject map = JSON.parseObject(cachedLogStr);
            // 总条数
            int total = Integer.parseInt(map.get("total").toString());
            // 错误条数
            int failed = Integer.parseInt(map.get("failed").toString());
            // 成功条数
            int succeed = total - failed;
            // 导入进度信息
            int progress = Integer.parseInt(map.get(PROGRESS).toString());
            // 导入状态
            String status = "";
            // Status is "1" at 100 percent and "0" otherwise. It becomes "-1" at 100 percent when
            // every record failed.
            if (progress == 100) {
                status = "1";
            } else {
                status = "0";
            }
            if (progress == 100 && failed == total) {
                status = "-1";
            }
            // 导入完成后返回给前端的提示信息内容
            String message = "";
            // Messages are built only at 100 percent. For example, total 10 and failed 3 give 7
            // added and 3 errors. For total 0 and failed 0, the first branch wins, so the success
            // message reports 0 while the status is "-1".
            if (progress == 100) {
                if (failed == 0) {
                    message = "导入成功，共新增" + total + "条记录";
                } else if (failed > 0 && failed < total) {
                    message = "导入成功，共新增" + succeed + "条记录，有" + failed + "条错误记录";
                } else if (failed == total) {
                    message = "导入失败，共有" + failed + "条错误记录";
                }
                // Removing the entry means each finished result is reported once; the next poll
                // for this task returns progress 0.
                cache.remove(IMPORTCACHEKEY + taskId);
            }
            importProgressResult.setProgress(progress);
            importProgressResult.setStatus(status);
            importProgressResult.setMessage(message);
            response.setData(importProgressResult);
        }
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    // 取消导入
    private RestApiServiceData cancel(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        // 获取入参
        Map<String, Object> importParam = (Map<String, Object>) param.getDataList().get(0);
        String taskId = importParam.get("taskId").toString();
        RestApiResponse<RestApiImportCancelResult> response = new RestApiResponse<>();
        RestApiImportCancelResult cancelResult = new RestApiImportCancelResult();
        // 记录取消标记
        cache.put(CANCEL_IMPORT + taskId, "cancel");
        String jobFormInfoStr = (String) cache.get(CACHEKEY_JOBFORMINFO + taskId);
        // Any exception, from deserializing the cached job info or from suspend, gives status
        // "-1". The call itself still returns a success response.
        try {
            JobFormInfo jobFormInfo = (JobFormInfo) SerializationUtils.fromJsonString(jobFormInfoStr, JobFormInfo.class);
            TaskClientProxy.suspend(jobFormInfo, taskId);
            cancelResult.setStatus("1");
        } catch (Exception e) {
            cancelResult.setStatus("-1");
        }
        response.setData(cancelResult);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());

    }

    private RestApiServiceData downloadTemplate(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        // 获取入参
        Map<String, Object> importParam = (Map<String, Object>) param.getDataList().get(0);
        String billFormId = importParam.get("formId").toString();
        // Applies the same import permission check as importData before a template is built.
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum._import, billFormId);
        RestApiResponse<RestApiLoadTemplateResult> response = new RestApiResponse<>();
        RestApiLoadTemplateResult loadTemplateResult = new RestApiLoadTemplateResult();
        // 构建自定义导入模板
        String templateUrl = buildTemplateUrl(billFormId);
        loadTemplateResult.setTemplateUrl(templateUrl);
        response.setData(loadTemplateResult);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    /**
     * Delegates to ImportTemplateHelper, which builds the template for this form and returns its
     * URL.
     */
    private String buildTemplateUrl(String billFormId) {
        ImportTemplateHelper importTemplateHelper = new ImportTemplateHelper();
        return importTemplateHelper.buildTemplate(billFormId);
    }


}
