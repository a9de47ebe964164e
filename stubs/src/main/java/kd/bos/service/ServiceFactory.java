// Stand-in for the host platform: the platform's services by interface.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormService;
import kd.bos.form.IFormService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(IFormService.class, new FormService());
    }

    private ServiceFactory() {
    }

    /** The platform's service of that interface, or null when the stand-in has none. */
    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(SERVICES.get(serviceClass));
    }
}
