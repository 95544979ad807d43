/*
 * Holds service instances keyed by the class they were registered under and answers lookups either
 * by exact key or by the first instance assignable to a type. The resolver asks for an exact match
 * first, then an assignable one, and registers each service it creates into its last registry.
 * Registering over an occupied key rewires every registered @Service instance whose fields still
 * hold the old object.
 */
package welroren.secsignerext;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Class containing registered services by its interface class.
 *
 */
public class ServiceRegistry {

    /**
     * Registered services by interface class.
     */
    private Map<Class<?>, Object> services = new HashMap<>();

    public <T> void register(@NotNull Class<T> cls, T instance) {
        Object previousService = services.get(cls);
        // Putting first drops the old instance from the map, so the rewrite scans only current
        // entries, the new instance included.
        services.put(cls, instance);
        if (previousService != null) {
            // If the service instance was replaced, then look for all services
            // that injected this field and replace it for future invocations
            replaceReference(previousService, instance);
        }
    }

    public <T> T getService(@NotNull Class<T> interfaceType) {
        return (T) services.get(interfaceType);
    }

    public <T> T findService(@NotNull Class<T> interfaceType) {
        for (Object service : services.values()) {
            // HashMap order is unspecified, so when several instances fit, which one comes back is
            // not fixed.
            if (interfaceType.isAssignableFrom(service.getClass())) {
                return (T) service;
            }
        }
        return null;
    }

    public <T> void replaceReference(T previousService, T instance) {
        for (Object service : services.values()) {
            try {
                if (service.getClass().getAnnotation(Service.class) == null) continue;
                for (Field field : ReflectionHelper.getFields(service.getClass())) {
                    field.setAccessible(true);
                    // Fields are compared with equals, so any field holding a value equal to the
                    // old instance is replaced.
                    if (previousService.equals(field.get(service))) {
                        field.set(service, instance);
                        Log.info("Updating field " + field.getName() + " in service " + service + " from " + previousService + " to " + instance);
                    }
                }
            } catch(IllegalAccessException e) {
                Log.error(e, "Error while updating field in service " + service + " from " + previousService + " to " + instance);
            }
        }
    }
}
