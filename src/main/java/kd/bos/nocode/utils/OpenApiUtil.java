/*
 * Calls an open API over HTTP GET and normalizes the JSON reply into {errorCode, message, data}.
 * The URL is the configured base plus the api id, followed by query parameters built from paramMap
 * and an optional pageSize. The reply is rejected unless the call succeeds with a JSON-object
 * body. Replies in the service's own REST shape are rewritten into the errorCode shape, and rows
 * are then cut down to top.
 */
package kd.bos.nocode.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.nocode.entity.WorkflowHttpResponse;

/**
 * 经开放接口取数：接口地址为设置 NOCODE_OPENAPI_URL（默认本机服务 http://127.0.0.1:{NOCODE_HTTP_PORT}/nocode/）加接口 id，
 * 参数为查询串；应答为 {errorCode, message, data: {rows}}，或本服务 REST 接口的 {status, message, response: {data: {rows}}}
 */
public class OpenApiUtil {

    private static final int TIMEOUT = 30000;

    private OpenApiUtil() {
    }

    /**
     * @param paramMap 参数值 → 参数名
     */
    public static Map<String, Object> getDataByOpenApi(String apiId, String formId, Map<Object, String> paramMap, Integer top, boolean isMulti) {
        StringBuilder url = new StringBuilder(baseUrl()).append(apiId);
        // Uses & when the api id already carries a query string.
        char sep = apiId.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<Object, String> e : paramMap.entrySet()) {
            // Map keys are values and map values are names, so each pair is written as name=value,
            // both URL-encoded in UTF-8. Example: {5: "id"} appends "?id=5".
            url.append(sep).append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getKey()), StandardCharsets.UTF_8));
            sep = '&';
        }
        if (top != null) {
            url.append(sep).append("pageSize=").append(top);
        }
        WorkflowHttpResponse response;
        try {
            response = WorkflowHttpClientUtils.get(url.toString(), new HashMap<>(0), TIMEOUT, TIMEOUT, false);
        } catch (Exception e) {
            throw new KDBizException("开放接口调用失败: " + e.getMessage());
        }
        // A non-success status, a null body, or a body that doesn't start with "{" (such as a JSON
        // array) all throw with the status code.
        if (!response.isSuccess() || response.getResponseBody() == null || !response.getResponseBody().trim().startsWith("{")) {
            throw new KDBizException("开放接口调用失败: " + response.getStatusCode());
        }
        JSONObject result = JSON.parseObject(response.getResponseBody());
        if (!result.containsKey("errorCode") && result.containsKey("status")) {
            // 本服务的 REST 接口
            JSONObject rest = new JSONObject();
            // status true maps to errorCode "0" and anything else to "1"; data is taken from
            // response.data.
            rest.put("errorCode", result.getBooleanValue("status") ? "0" : "1");
            rest.put("message", result.get("message"));
            JSONObject resp = result.getJSONObject("response");
            rest.put("data", resp == null ? null : resp.getJSONObject("data"));
            result = rest;
        }
        limitRows(result.getJSONObject("data"), top);
        // errorCode is stored as a string whatever its JSON type, so 0 becomes "0".
        if (result.get("errorCode") != null) {
            result.put("errorCode", result.get("errorCode").toString());
        }
        return result;
    }

    /** 接口返回多于 top 行时只留前 top 行 */
    private static void limitRows(JSONObject data, Integer top) {
        JSONArray rows = data == null ? null : data.getJSONArray("rows");
        // Example: top 2 with 5 rows keeps the first 2 rows; a null or non-positive top leaves the
        // rows alone.
        if (rows != null && top != null && top > 0 && rows.size() > top) {
            data.put("rows", new JSONArray(rows.subList(0, top)));
        }
    }

    private static String baseUrl() {
        // The port setting is read only to build the default base. A trailing slash is ensured so
        // the api id appends directly.
        String base = setting("NOCODE_OPENAPI_URL", "http://127.0.0.1:" + setting("NOCODE_HTTP_PORT", "8090") + "/nocode/");
        return base.endsWith("/") ? base : base + "/";
    }

    private static String setting(String name, String defaultValue) {
        // A system property takes precedence over the environment variable of the same name; a
        // missing or empty value falls back to the default.
        String value = System.getProperty(name, System.getenv(name));
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
