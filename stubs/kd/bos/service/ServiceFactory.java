// Stand-in for the platform's kd.bos.service.ServiceFactory: a platform service by its interface (the stand-in's
// implementation is the class of the same name with "Impl" added).
package kd.bos.service;

public class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        try {
            return type.cast(Class.forName(type.getName() + "Impl").getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + type.getName(), e);
        }
    }
}
