/*
 * Holds one instance per service class, created on first use.
 */
package com.valrera.android.xsbusi;

import java.util.HashMap;
import java.util.Map;

public class ServiceManager {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    public static synchronized <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        if (service == null) {
            try {
                service = serviceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * A new start begins with new services, which read back what their earlier instances stored.
     */
    static synchronized void reset() {
        services.clear();
    }
}
