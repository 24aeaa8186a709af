// Stand-in for the platform's kd.bos.service.ServiceFactory: a platform service by its interface (the stand-in's
// implementation is the class of the same name with "Impl" added) or by its class.
package kd.bos.service;

public class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        try {
            Class<?> impl = type.isInterface() ? Class.forName(type.getName() + "Impl") : type;
            return type.cast(impl.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + type.getName(), e);
        }
    }
}
