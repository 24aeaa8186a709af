// Stand-in for the platform's kd.bos.service.ServiceFactory: a platform service by its class.
package kd.bos.service;

public class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + type.getName(), e);
        }
    }
}
