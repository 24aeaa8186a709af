// Stand-in for the platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: system parameters (stack traces are not shown to users).
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {

    public static boolean isShowStackTrace() {
        return false;
    }
}
