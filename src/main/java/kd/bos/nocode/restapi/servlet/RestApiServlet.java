/*
 * Single HTTP entry point for the no-code REST API. It splits the path into app number, form id
 * and an optional router, then chooses a service and a parameter object from the router's first
 * segment and the HTTP method. It fills the parameter with the common path, query and body data
 * and runs the service, which ServiceFactory looks up by name. The result is written as JSON, with
 * any exception mapped to a failed result. GET requests can first be claimed by a direct service,
 * which writes the response itself through RestApiContext, in which case no JSON is added.
 */
package kd.bos.nocode.restapi.servlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.RestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiAppendEntryRowsParam;
import kd.bos.nocode.restapi.api.params.RestApiAttachmentParam;
import kd.bos.nocode.restapi.api.params.RestApiBatchParam;
import kd.bos.nocode.restapi.api.params.RestApiDeleteEntryRowsParam;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiImageParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiPrintParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.sys.SysServiceFormId;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.servicehelper.ServiceFactory;

/**
 * REST API 入口：/{appNumber}/{formId}[/{router}]，按 HTTP 方法和路由取参数和服务，执行后以 JSON 返回 RestApiServiceData
 */
public class RestApiServlet extends HttpServlet {

    /**
     * 直接输出响应流的服务
     */
    private static final String[] DIRECT_SERVICES = {"AppExportService", "IconService"};

    /**
     * 行状态转换路由对应的服务
     */
    private static final Map<String, String> STATUS_SERVICES = new HashMap<>(8);

    static {
        // These action segments map to row-status services, and dispatch uses them only when the
        // form id is not a system service form.
        STATUS_SERVICES.put("submit", "SubmitRestApiService");
        STATUS_SERVICES.put("unsubmit", "UnSubmitRestApiService");
        STATUS_SERVICES.put("audit", "AuditRestApiService");
        STATUS_SERVICES.put("unaudit", "UnAuditRestApiService");
        STATUS_SERVICES.put("enable", "EnableRestApiService");
        STATUS_SERVICES.put("disable", "DisableRestApiService");
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The start time is used to report elapsed milliseconds in the error results.
        long start = System.currentTimeMillis();
        // The response is published per thread so direct services can write to it; the finally
        // block removes it, so a pooled thread does not carry a stale response into the next
        // request.
        RestApiContext.setResponse(resp);
        RestApiServiceData<?> result;
        try {
            result = dispatch(req, resp);
        } catch (RestApiException e) {
            // Known API errors keep their own status code and message; every other exception maps
            // to the generic ERROR code, and String.valueOf turns a null message into "null".
            result = RestApiServiceData.ofFalse(e.getStatusCode(), e.getMessage(), new RestApiResponse<>(),
                    System.currentTimeMillis() - start);
        } catch (Exception e) {
            result = RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), String.valueOf(e.getMessage()),
                    new RestApiResponse<>(), System.currentTimeMillis() - start);
        } finally {
            RestApiContext.remove();
        }
        // A null result means a direct service already produced the output, and isCommitted stops
        // JSON from being appended after output was flushed.
        if (result != null && !resp.isCommitted()) {
            resp.setContentType("application/json;charset=UTF-8");
            // DisableCircularReferenceDetect makes fastjson write repeated objects in full instead
            // of as $ref pointers.
            resp.getWriter().write(JSON.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    /**
     * @return 服务结果；直接输出响应流的服务返回 null
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private RestApiServiceData<?> dispatch(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
        // getPathInfo is null when nothing follows the servlet mapping; treating it as empty sends
        // the request to the path error below.
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        // A limit of 4 keeps everything after formId as one segment. Example: "/app1/form1/tree/x"
        // splits into ["", "app1", "form1", "tree/x"]; index 0 is empty because the path starts
        // with a slash.
        String[] segments = path.split("/", 4);
        if (segments.length < 3 || segments[1].isEmpty() || segments[2].isEmpty()) {
            throw new RestApiException(RestApiErrorCode.DATA_NOTFOUND, "请求路径应为 /{appNumber}/{formId}[/{router}]");
        }
        // router keeps the whole remainder with a leading slash, e.g. "/tree/x". action is only
        // its first part, lower-cased, e.g. "tree", and is empty when there is no third segment.
        String router = segments.length > 3 ? "/" + segments[3] : "";
        String action = segments.length > 3 ? segments[3].split("/")[0].toLowerCase() : "";
        String method = req.getMethod();

        // Only GET requests try the direct services, in array order. The first whose match accepts
        // the router handles the request, and returning null tells service not to write JSON.
        if ("GET".equals(method)) {
            for (String name : DIRECT_SERVICES) {
                DirectRestApiService direct = findDirect(name, router);
                if (direct != null) {
                    direct.execute(fill(new RestApiParam<>(), req, segments, readBody(req)));
                    return null;
                }
            }
        }
        // The body is read once and shared by the parameter builders and fill; a multipart request
        // yields an empty map and leaves its stream unread for the file handling below.
        Map<String, Object> body = readBody(req);
        String serviceName;
        RestApiParam param;
        // Action routes take precedence over the HTTP method. Only when no action matches do GET,
        // DELETE and every other method map to query, delete and save.
        if ("tree".equals(action)) {
            serviceName = "TreeQueryRestApiService";
            param = new RestApiTreeQueryParam();
        } else if ("batch".equals(action)) {
            serviceName = "BatchRestApiService";
            param = batchParam(body, req);
        } else if ("print".equals(action)) {
            serviceName = "PrintRestApiService";
            param = new RestApiPrintParam();
        } else if ("image".equals(action)) {
            serviceName = "ImageRestApiService";
            param = imageParam(req);
        } else if ("attachment".equals(action)) {
            serviceName = "AttachmentRestApiService";
            param = attachmentParam(req);
        } else if ("entryrows".equals(action)) {
            // For entryrows, DELETE removes rows and any other method appends them; both take
            // their rows from the body's data.
            boolean delete = "DELETE".equals(method);
            serviceName = delete ? "DeleteEntryRowsRestApiService" : "AppendEntryRowsRestApiService";
            param = delete ? new RestApiDeleteEntryRowsParam() : new RestApiAppendEntryRowsParam();
            ((RestApiSaveParam) param).setDataList(dataList(body));
        } else if (STATUS_SERVICES.containsKey(action) && SysServiceFormId.parse(segments[2]) == SysServiceFormId.NONE) {
            serviceName = STATUS_SERVICES.get(action);
            param = new RestBaseFilterParam();
        } else if ("GET".equals(method)) {
            serviceName = "QueryRestApiService";
            param = queryParam(req);
        } else if ("DELETE".equals(method)) {
            serviceName = "DeleteRestApiService";
            param = new RestApiDeleteParam();
        } else {
            serviceName = "SaveRestApiService";
            param = new RestApiSaveParam();
            ((RestApiSaveParam) param).setDataList(dataList(body));
        }
        // fill runs after the specific builder, so every parameter type gets the same path, query
        // and body data.
        fill(param, req, segments, body);
        RestApiService service;
        try {
            // An unknown or unloadable service name becomes a DATA_NOTFOUND API error rather than
            // the generic error.
            service = (RestApiService) ServiceFactory.getService(serviceName);
        } catch (IllegalStateException e) {
            throw new RestApiException(RestApiErrorCode.DATA_NOTFOUND, e.getMessage());
        }
        // Exceptions thrown by the service take the same error mapping in service.
        return service.execute(param);
    }

    /**
     * Returns null both when the service cannot be obtained and when it does not accept the
     * router, so an unavailable direct service is simply skipped.
     */
    private DirectRestApiService findDirect(String name, String router) {
        try {
            DirectRestApiService direct = (DirectRestApiService) ServiceFactory.getService(name);
            return direct.match(router) ? direct : null;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    private <P extends RestApiParam<Map<String, Object>>> P fill(P param, HttpServletRequest req, String[] segments,
                                                                  Map<String, Object> body) {
        Map<String, String> query = new HashMap<>();
        // Only the first value of a repeated query parameter is kept, e.g. ?a=1&a=2 gives a=1.
        req.getParameterMap().forEach((key, values) -> query.put(key, values[0]));
        param.setAppNumber(segments[1]);
        param.setFormId(segments[2]);
        param.setShareId(query.get("shareId"));
        // selectedIds is set only when present; the comma list is wrapped in an ArrayList so the
        // result can grow, unlike the fixed-size Arrays.asList view.
        if (query.get("selectedIds") != null) {
            param.setSelectedIds(new ArrayList<>(Arrays.asList(query.get("selectedIds").split(","))));
        }
        RestApiRequest<Map<String, Object>> request = param.getRequest();
        // The url is the servlet path plus the path info; the full url appends the raw query
        // string when there is one.
        request.setUrl(req.getServletPath() + req.getPathInfo());
        request.setFullRequestUrl(req.getQueryString() == null ? request.getUrl()
                : request.getUrl() + "?" + req.getQueryString());
        request.setFormId(segments[2]);
        request.setFilter(query.get("filter"));
        request.setHttpQueryString(query);
        request.setData(body);
        return param;
    }

    private Map<String, Object> readBody(HttpServletRequest req) throws IOException {
        String contentType = req.getContentType();
        if (contentType != null && contentType.startsWith("multipart/")) {
            return new HashMap<>();
        }
        // The whole body is decoded as UTF-8. A blank body becomes an empty map; otherwise it is
        // parsed as a JSON object.
        String text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new HashMap<>() : JSON.parseObject(text);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> dataList(Map<String, Object> body) {
        // data may hold a list of row objects or a single object; a single object becomes a
        // one-row list, and a missing value or any other type gives an empty list.
        Object data = body.get("data");
        List<Map<String, Object>> list = new ArrayList<>();
        if (data instanceof List) {
            ((List<Object>) data).forEach(row -> list.add((Map<String, Object>) row));
        } else if (data instanceof Map) {
            list.add((Map<String, Object>) data);
        }
        return list;
    }

    private RestApiQueryParam queryParam(HttpServletRequest req) {
        RestApiQueryParam param = new RestApiQueryParam();
        // select is split on commas into an insertion-ordered set, so order is kept and duplicates
        // drop, e.g. "b,a,b" becomes [b, a].
        String select = req.getParameter("select");
        if (select != null && !select.isBlank()) {
            param.setSelect(new LinkedHashSet<>(Arrays.asList(select.split(","))));
        }
        param.setOrder_by(req.getParameter("order_by"));
        // Paging values are set only when given; a non-numeric value throws NumberFormatException,
        // which service reports as a generic error.
        if (req.getParameter("page_no") != null) {
            param.setPage_no(Integer.parseInt(req.getParameter("page_no")));
        }
        if (req.getParameter("page_size") != null) {
            param.setPage_size(Integer.parseInt(req.getParameter("page_size")));
        }
        // A missing value, or anything other than "true" in any letter case, gives false.
        param.setDyObjResult(Boolean.parseBoolean(req.getParameter("dyObjResult")));
        return param;
    }

    @SuppressWarnings("unchecked")
    private RestApiBatchParam batchParam(Map<String, Object> body, HttpServletRequest req) {
        RestApiBatchParam param = new RestApiBatchParam();
        // The body is wrapped so typed getters can be used; a missing schemaId defaults to "0".
        JSONObject values = new JSONObject(body);
        param.setOperation(values.getString("operation"));
        param.setFilter(values.getString("filter"));
        param.setQueryFilter(values.getString("queryFilter"));
        param.setSearch(values.getString("search"));
        param.setSchemaId(values.getString("schemaId") == null ? "0" : values.getString("schemaId"));
        param.setOrderBy(values.getString("orderBy"));
        // fields is taken only when it is a list; its elements are cast unchecked.
        if (body.get("fields") instanceof List) {
            param.setFields((List<Map<String, Object>>) body.get("fields"));
        }
        return param;
    }

    private RestApiImageParam imageParam(HttpServletRequest req) throws IOException, ServletException {
        RestApiImageParam param = new RestApiImageParam();
        param.setAction(req.getParameter("action"));
        param.setUnCompressPic(Boolean.parseBoolean(req.getParameter("unCompressPic")));
        param.setEncryptStorage(Boolean.parseBoolean(req.getParameter("encryptStorage")));
        param.setThumbParam(req.getParameter("thumbParam"));
        // File name and bytes reach the parameter through method references, so imageParam and
        // attachmentParam share one reader.
        readFile(req, param::setFilename, param::setFileData);
        return param;
    }

    private RestApiAttachmentParam attachmentParam(HttpServletRequest req) throws IOException, ServletException {
        RestApiAttachmentParam param = new RestApiAttachmentParam();
        param.setAction(req.getParameter("action"));
        param.setTempStorage(Boolean.parseBoolean(req.getParameter("tempStorage")));
        readFile(req, param::setFilename, param::setFileData);
        return param;
    }

    /**
     * 上传的文件：multipart 请求的 file 部分；否则只有查询串中的文件名
     */
    private void readFile(HttpServletRequest req, Consumer<String> filename, Consumer<byte[]> fileData)
            throws IOException, ServletException {
        String contentType = req.getContentType();
        // Only multipart requests are asked for the file part. Otherwise only the file name is
        // set, taken from the query string, and the file data stays unset.
        Part file = contentType != null && contentType.startsWith("multipart/") ? req.getPart("file") : null;
        if (file != null) {
            filename.accept(file.getSubmittedFileName());
            fileData.accept(file.getInputStream().readAllBytes());
        } else {
            filename.accept(req.getParameter("filename"));
        }
    }
}
