/*
 * Checks how the servlet routes requests, against a host started once on a free port for all
 * tests. Each call sends a method, a path and an optional body and parses the JSON answer; the
 * tests cover an unknown router, sys form routes, a missing condition, a path without a form and
 * an unknown by-name service.
 */
package kd.bos.nocode.restapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.NoCodeHost;

/** The program's start: the servlet turns a request into its service call and answers the API's JSON. */
class RestApiServletTest {

    private static Server server;

    private static String base;

    @BeforeAll
    static void start() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        // Binding port 0 lets the system pick a free port, which is read and released before the
        // host starts on it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = NoCodeHost.start(port);
        base = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static JSONObject call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void routerAndMethodPickTheService() throws Exception {
        // The unknown router print still answers JSON, with not find action under
        // response.data.data.
        assertEquals("not find action", call("POST", "/nocode/v2/app1/form1/print", "{}").getJSONObject("response")
                .getJSONObject("data").getString("data"));
        // a sys form's route goes through the query service to its own service
        assertEquals("svg1", call("GET", "/nocode/v2/nocode_sys/common/svgs", null).getJSONObject("response")
                .getJSONObject("data").getJSONObject("row").getJSONArray("svgs").getJSONObject(0).getString("key"));
        // unaudit without a body is refused because it has no condition.
        assertEquals("条件不能为空", call("POST", "/nocode/v2/app1/form1/unaudit", null).getString("message"));
        // a sys form's audit is its own service's (form authorisation), not a bill's
        assertEquals("未知记录,id:1", call("POST", "/nocode/v2/nocode/form_auth/audit", "{\"data\":[{\"id\":\"1\",\"agree\":true}]}")
                .getString("message"));
    }

    @Test
    void pathWithoutFormAnswersError() throws Exception {
        // A path that stops at the app has no form and answers status false, with 404 as
        // statusCode inside the JSON.
        JSONObject result = call("GET", "/nocode/v2/app1", null);
        assertFalse(result.getBooleanValue("status"));
        assertEquals("404", result.getString("statusCode"));
    }

    @Test
    void unknownByNameServiceIsRefused() throws Exception {
        // By-name services sit under /nocode/msvc/{service}/{method}; an unknown service name
        // comes back in the error field.
        assertEquals("服务不存在: NoSuchService", call("POST", "/nocode/msvc/NoSuchService/run", "[]").getString("error"));
    }
}
