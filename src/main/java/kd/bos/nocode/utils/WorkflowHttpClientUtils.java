/*
 * Sends GET, JSON POST and form POST requests for workflow nodes through HttpURLConnection, and
 * only to hosts that resolve to a loopback address. The three public methods build a body and
 * content type and pass them to send. send checks the host, sets headers and writes the body, then
 * fills a WorkflowHttpResponse with the status, the first value of each header and the body text.
 */
package kd.bos.nocode.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.nocode.entity.WorkflowHttpResponse;

/**
 * 流程节点调用接口的 HTTP 客户端：只调本机地址（127.0.0.1 / localhost）的接口
 */
public class WorkflowHttpClientUtils {

    private WorkflowHttpClientUtils() {
    }

    /** 表单参数 */
    public static class FormDataEntity {

        private final String name;
        private final String value;

        public FormDataEntity(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static WorkflowHttpResponse get(String url, Map<String, String> headers, int connectTimeout, int readTimeout, boolean sslAuth) throws IOException {
        // A GET passes no body, so send skips the output stream and the Content-Type header.
        return send("GET", url, headers, null, null, connectTimeout, readTimeout);
    }

    public static WorkflowHttpResponse postJson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout, boolean sslAuth) throws IOException {
        return send("POST", url, headers, "application/json;charset=UTF-8", json, connectTimeout, readTimeout);
    }

    public static WorkflowHttpResponse postFormData(String url, Map<String, String> headers, List<FormDataEntity> formData, int connectTimeout, int readTimeout, boolean sslAuth) throws IOException {
        // Example: the pairs (a, "x y") and (b, null) give the body a=x+y&b= .
        String body = formData.stream()
                .map(e -> URLEncoder.encode(e.name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.value == null ? "" : e.value, StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send("POST", url, headers, "application/x-www-form-urlencoded;charset=UTF-8", body, connectTimeout, readTimeout);
    }

    private static WorkflowHttpResponse send(String method, String url, Map<String, String> headers, String contentType, String body,
                                             int connectTimeout, int readTimeout) throws IOException {
        // A malformed string throws MalformedURLException, which is an IOException.
        URL u = new URL(url);
        // The host is resolved here, so a name such as localhost passes only if it resolves to a
        // loopback address. Any other host fails before a connection is opened, and an unknown
        // host throws UnknownHostException.
        if (!InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
            throw new IOException("只允许调用本机地址的接口: " + url);
        }
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // Caller headers are set before Content-Type, so when a body is sent, the Content-Type
            // set below replaces any caller value of that name.
            if (headers != null) {
                headers.forEach(conn::setRequestProperty);
            }
            if (body != null) {
                // setDoOutput must be called before getOutputStream, which otherwise throws
                // ProtocolException.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            WorkflowHttpResponse response = new WorkflowHttpResponse();
            // getResponseCode sends the request if it has not been sent yet, then reads the
            // status.
            response.setStatusCode(conn.getResponseCode());
            // Only the first value of each header is kept. The status line is reported under a
            // null name, so it is skipped.
            conn.getHeaderFields().forEach((name, values) -> {
                if (name != null && values != null && !values.isEmpty()) {
                    response.getOriginHeaders().put(name, values.get(0));
                }
            });
            // For error statuses getInputStream throws, so the error stream is read instead. That
            // stream may be null, and then an empty body is stored.
            InputStream in = response.isSuccess() ? conn.getInputStream() : conn.getErrorStream();
            response.setResponseBody(in == null ? "" : read(in));
            return response;
        } finally {
            // The connection is released in finally, so it is released even when writing or
            // reading fails.
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // Closes the given stream after reading all of it, and decodes the bytes as UTF-8 whatever
        // charset the response declares.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
