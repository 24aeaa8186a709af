// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: calls a by-name service from the product's
// ServiceFactory registry, choosing the public method by name and arguments.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.nocode.servicehelper.ServiceFactory;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /**
     * This stub ignores appId and looks the service up locally by name; the platform uses appId to
     * route the call to that application.
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        Object service = ServiceFactory.getService(serviceName);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), params)) {
                try {
                    return m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " in service " + serviceName);
    }

    private static boolean accepts(Class<?>[] types, Object[] params) {
        if (types.length != params.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (params[i] != null && !types[i].isPrimitive() && !types[i].isInstance(params[i])) {
                return false;
            }
        }
        return true;
    }
}
