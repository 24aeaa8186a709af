// Stand-in for the platform's kd.bos.service.lookup.ServiceLookup: one process serves every app, so no app has a route of its own.
package kd.bos.service.lookup;

public class ServiceLookup {

    public static String getServiceAppId(String appId) {
        return null;
    }
}
