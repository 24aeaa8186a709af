// Stand-in for the platform's kd.bos.service.ServiceFactory: a platform service by its interface (the stand-in's
// implementation is the class of the same name with "Impl" added; a product service without one comes from the product's registry) or by its class.
package kd.bos.service;

public class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        try {
            if (type.isInterface() && type.getName().startsWith("kd.bos.nocode.") && !exists(type.getName() + "Impl")) {
                // the product's own services: its registry by service name
                return type.cast(kd.bos.nocode.servicehelper.ServiceFactory.getService(type.getSimpleName()));
            }
            Class<?> impl = type.isInterface() ? Class.forName(type.getName() + "Impl") : type;
            return type.cast(impl.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + type.getName(), e);
        }
    }

    private static boolean exists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
