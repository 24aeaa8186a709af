// Stand-in for the platform's kd.bos.web.DispatchServiceHelper: calls a by-name service of the registry (as kd.bos.servicehelper's).
package kd.bos.web;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... params) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSService(null, serviceName, methodName, params);
    }
}
