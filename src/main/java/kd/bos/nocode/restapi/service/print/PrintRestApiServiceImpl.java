/*
 * Handles print REST requests whose path contains /print, dispatching on the URL text after it;
 * exportPdf is the only action it serves. exportPdf first makes sure the default font is seeded,
 * then maps the request body to ExportPdfRequestData and builds one PDF PrintTask inside a default
 * PrintWork. It runs that work through NoCodePrintService under a newly generated task id, then
 * reads the stored print result with the same id and turns each attachment into a download URL.
 * Metadata parse failures return an error wrapper instead: code 10000 for business exceptions and
 * 999 for any other.
 */
package kd.bos.nocode.restapi.service.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.PrintRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiPrintParam;
import kd.bos.nocode.restapi.api.result.RestApiPrintResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.service.print.actionparam.ExportPdfRequestData;
import kd.bos.nocode.restapi.service.print.actionparam.ExportPdfReturn;
import kd.bos.nocode.restapi.service.print.bean.PrintMetaDataConvertUtil;
import kd.bos.print.api.FileStorageType;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.url.UrlService;

public class PrintRestApiServiceImpl implements PrintRestApiService {

    private static final Log log = LogFactory.getLog(NoCodePrintService.class);

    /**
     * Serves both for matching paths and for splitting the URL in getAction, so an optional
     * trailing slash is consumed by the split and does not start the action.
     */
    private static final String REGEX = "/print/?";
    private static final Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public boolean match(String path) {
        // Uses find, not matches, so the pattern may occur anywhere: both /api/print/exportPdf and
        // /x/printer match.
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData<RestApiPrintResult> execute(RestApiPrintParam param) {
        long start = System.currentTimeMillis();
        RestApiResponse<RestApiPrintResult> response = new RestApiResponse<>();
        String action = getAction(param);
        if ("exportPdf".equals(action)) {
            return exportPdf(param, start, response);
        }
        RestApiPrintResult<String> restApiPrintResult = new RestApiPrintResult<>();

        // Unknown actions still return an ofTrue wrapper; only the inner response carries the 404
        // status and message.
        response.setHttpStatus(404);
        restApiPrintResult.setData("not find action");
        response.setData(restApiPrintResult);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    private RestApiServiceData<RestApiPrintResult> exportPdf(RestApiPrintParam param, long start, RestApiResponse<RestApiPrintResult> response) {
        // 为了初始化一次字体
        FontInit.tryInitFont();
        PrintMetaDataConvertUtil convertUtil = new PrintMetaDataConvertUtil();
        ExportPdfRequestData pdfRequestData = getRequestData(param, convertUtil);
        // The same task id must reach both NoCodePrintService, which records its result under it,
        // and getPrtResult below, which reads that result back.
        String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
        String lang = Lang.zh_CN.toString();

        NoCodePrintService printService = new NoCodePrintService(taskId, lang);
        PrintWork printWork = getDefaultPrintWork();
        List<PrintTask> taskList = new ArrayList<>(10);
        PrintTask printTask = new PrintTask();
        printTask.setFormId(pdfRequestData.getEntityId());
        printTask.setPrintType("pdf");
        printTask.setPkIds(pdfRequestData.getPkIds());
        PrintMetadata metadata = null;
        // The template JSON from the request is resolved into print metadata. KDBizException is
        // caught first so business errors report code 10000 with their message; any other
        // exception falls through to code 999 with the exception itself as data.
        try {
            metadata = convertUtil.resolveMetaJson(pdfRequestData.getTplBeanJson());
        } catch (KDBizException e) {
            log.warn(e);
            RestApiPrintResult<String> restApiPrintResult = new RestApiPrintResult<>();
            restApiPrintResult.setData(e.getMessage());
            response.setData(restApiPrintResult);
            // ofFalse receives the elapsed milliseconds, unlike ofTrue, which receives separate
            // start and end times.
            return RestApiServiceData.ofFalse("10000", e.getMessage(), response, System.currentTimeMillis() - start);
        } catch (Exception e) {
            log.warn(e);
            RestApiPrintResult<Exception> restApiPrintResult = new RestApiPrintResult<>();
            restApiPrintResult.setData(e);
            response.setData(restApiPrintResult);
            return RestApiServiceData.ofFalse("999", e.getMessage(), response, System.currentTimeMillis() - start);
        }
        printTask.setMetadata(metadata);
        taskList.add(printTask);
        printWork.setTaskList(taskList);
        printService.exportPdf(printWork);
        // 同步导出，完成后即可查询导出结果
        PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
        RestApiPrintResult<ExportPdfReturn> restApiPrintResult = new RestApiPrintResult<>();
        List<PrtTaskResult.Attach> attach = taskResult.getAttach();
        ExportPdfReturn exportPdfReturn = new ExportPdfReturn();
        // Builds one URL per attachment. For example, task 123 with attachments 7 and 8 yields two
        // entries ending in download.do?taskId=123&attachId=7 and
        // download.do?taskId=123&attachId=8, each prefixed by the domain context URL.
        String urlFormat = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
        for (PrtTaskResult.Attach att : attach) {
            String url = String.format(urlFormat, taskResult.getTaskId(), att.getAttachId());
            exportPdfReturn.getUrlList().add(url);
        }
        restApiPrintResult.setData(exportPdfReturn);
        response.setData(restApiPrintResult);

        response.setHttpStatus(200);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    /**
     * Casts the request body to a map and converts it to ExportPdfRequestData. A conversion
     * failure is only logged, so the freshly constructed bean is returned and the export continues
     * with its default values.
     */
    private ExportPdfRequestData getRequestData(RestApiPrintParam param, PrintMetaDataConvertUtil convertUtil) {
        Map<String, Object> requestData = (Map<String, Object>) param.getRequest().getData();
        ExportPdfRequestData pdfRequestData = new ExportPdfRequestData();
        try {
            pdfRequestData = convertUtil.mapToBean(requestData, ExportPdfRequestData.class);
        } catch (Exception e) {
            log.warn(e);
        }
        return pdfRequestData;
    }

    /**
     * Takes the text after the first /print match. /api/print/exportPdf splits into /api and
     * exportPdf. A URL ending in /print yields one piece and an empty action, and anything after a
     * second /print match is dropped.
     */
    private String getAction(RestApiParam param) {
        String url = param.getRequest().getUrl();
        String[] split = url.split(REGEX);
        String action = "";
        if (split.length > 1) {
            action = split[1];
        }
        return action;
    }

    /**
     * Sets page number type 1, empty extension parameters, PDF output, zh_CN language and
     * temporary-file storage; the language matches the one exportPdf passes to NoCodePrintService.
     */
    private PrintWork getDefaultPrintWork() {
        PrintWork printWork = new PrintWork();
        printWork.setPageNumType("1");
        printWork.setExtParam(new HashMap<>(0));
        printWork.setExpType("pdf");
        printWork.setPrintLang(Lang.zh_CN.toString());
        printWork.setFileStorageType(FileStorageType.TEMP_FILE);
        return printWork;
    }
}
