// Stand-in for the platform's host program: serves the product's REST servlet with embedded Jetty on 127.0.0.1
// and lets the platform's by-name services be called as POST /nocode/msvc/{service}/{method} with a JSON array of arguments.
// A request runs as the seeded administrator unless the header X-NoCode-User names another seeded user's id.
package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.nocode.restapi.servlet.RestApiServlet;
import kd.bos.nocode.servicehelper.ServiceFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class NoCodeHost {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(setting("NOCODE_HTTP_PORT", "8090"))).join();
    }

    public static Server start(int port) throws Exception {
        kd.bos.entity.EntityMetadataCache.createDefinedTables();
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/nocode");
        ServletHolder api = new ServletHolder(new RestApiServlet());
        api.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(api, "/v2/*");
        context.addServlet(new ServletHolder(new MServiceServlet()), "/msvc/*");
        context.addServlet(new ServletHolder(new PrintDownloadServlet()), "/api/print/download.do");
        context.addServlet(new ServletHolder(new FileServlet()), "/files");
        Filter user = (request, response, chain) -> {
            String header = ((HttpServletRequest) request).getHeader("X-NoCode-User");
            RequestContext.get().setCurrUserId(header == null ? RequestContext.ADMIN_USER_ID : Long.parseLong(header));
            chain.doFilter(request, response);
        };
        context.addFilter(new FilterHolder(user), "/*", EnumSet.of(DispatcherType.REQUEST));
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
        return server;
    }

    public static String setting(String name, String defaultValue) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * Calls a registered service's method by name; arguments are converted to the method's parameter types.
     */
    public static Object invoke(String serviceName, String methodName, Object... args) {
        Object service = ServiceFactory.getService(serviceName);
        int count = args == null ? 0 : args.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    values[i] = TypeUtils.cast(args[i], types[i], null);
                }
                try {
                    return method.invoke(service, values);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + serviceName + "." + methodName + " with " + count + " arguments");
    }

    static class MServiceServlet extends HttpServlet {

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String[] path = req.getPathInfo() == null ? new String[0] : req.getPathInfo().substring(1).split("/");
            resp.setContentType("application/json;charset=UTF-8");
            if (path.length != 2) {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            JSONArray args = body.isBlank() ? new JSONArray() : JSON.parseArray(body);
            try {
                resp.getWriter().write(JSON.toJSONString(invoke(path[0], path[1], args.toArray())));
            } catch (RuntimeException e) {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().write(JSON.toJSONString(java.util.Collections.singletonMap("error", String.valueOf(e.getMessage()))));
            }
        }
    }
}
