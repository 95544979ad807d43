package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks for injection dependency resolver.
 *
 */
public class ResolutionCallbacks {

    /**
     * Resolver to process callbacks
     */
    private DependencyResolver resolver;

    /**
     * Constructs a new callback object.
     *
     * @param resolver resolver for injection requests.
     */
    public ResolutionCallbacks(DependencyResolver resolver) {
        this.resolver = resolver;
    }

    public <T> void registerService(Class<T> serviceClass, Class<T> serviceImplClass, T serviceImpl) {
        // Registers under the requested class, not the implementation class, so later exact
        // lookups by that type hit.
        this.resolver.getLastRegistry().register(serviceClass, serviceImpl);
    }

    /**
     * The dependent class must carry Service; its module and scope limit what the field's class
     * may be.
     */
    public void validateDependency(Class<?> serviceClass, Class<?> fieldClass, Object serviceField) throws DependencyException {
        Service serviceAnnotation = serviceClass.getAnnotation(Service.class);
        if (serviceAnnotation == null) {
            throw new DependencyException("Service is missing @Service annotation");
        }
        else {
            // Check scopes
            Service dependencyServiceAnnotation = fieldClass.getAnnotation(Service.class);
            ScopeType serviceScope = serviceAnnotation.scope();
            Module module = serviceAnnotation.module();
            if (dependencyServiceAnnotation != null) {
                ScopeType dependencyScope = dependencyServiceAnnotation.scope();
                checkModuleDependency(module, dependencyServiceAnnotation.module());
                checkScopeDependency(serviceScope, dependencyScope);
            } else {
                // In some cases dependency might not have the 'Service' annotation, then check for specific services
                if (serviceField instanceof Connection || serviceField instanceof SessionManager ||
                        serviceField instanceof RepositoryAccess) {
                    checkScopeDependency(serviceScope, ScopeType.REQUEST);
                }
            }
        }
    }

    /**
     * Checks if given scopes are allowed. This just implements the specified
     * dependency mapping between the scopes.
     *
     * @param serviceScope the scope of the current service.
     * @param actualScope the scope of the actual dependency.
     * @throws DependencyException thrown when the dependency scope is not defined in service's scope dependency list.
     */
    private final void checkScopeDependency(ScopeType serviceScope, ScopeType actualScope) throws DependencyException {
        // Copied so adding the own scope does not change the shared unmodifiable map's lists.
        List<ScopeType> dependencies = new ArrayList<>(resolver.getScopeDependencies().getOrDefault(serviceScope, new ArrayList<>()));
        dependencies.add(serviceScope); // Add the default of own depending

        // Actual scope has to be in the list of the current scope
        if (!dependencies.contains(actualScope)) {
            throw new DependencyException("Illegal scope dependency: \"" + serviceScope + "\" depends on \"" + actualScope + "\"");
        }
    }

    /**
     * Checks if given modules are allowed. This just implements the specified
     * dependency mapping between the modules.
     *
     * @param serviceModule the current module.
     * @param actualModule the module of the actual dependency.
     * @throws DependencyException thrown when the dependency module is not defined in service's dependent list.
     */
    private final void checkModuleDependency(Module serviceModule, Module actualModule) throws DependencyException {
        // Copied so adding the own module does not change the shared map's lists.
        List<Module> dependencies = new ArrayList<>(resolver.getModuleDependencies().getOrDefault(serviceModule, new ArrayList<>()));
        dependencies.add(serviceModule); // Add the default of own depending

        // Actual module has to be in the list of the current module
        if (!dependencies.contains(actualModule)) {
            throw new DependencyException("Illegal module dependency: \"" + serviceModule + "\" depends on \"" + actualModule + "\"");
        }
    }

    /**
     * Logs every implementation found in the scanned packages before always throwing.
     */
    public void reportMissingService(Class<?> serviceClass) throws ServiceException {
        List<? extends Class<?>> implementations = this.resolver.findImplementations(serviceClass);
        StringBuilder message = new StringBuilder();
        message.append("Missing service class for interface " + serviceClass.getSimpleName() + " found following Service classes in classpath:");

        for (Class<?> implementation : implementations) {
            message.append(implementation.getName());
            message.append(System.lineSeparator());
        }
        Log.error(message.toString());
        throw new ServiceException("No service class was found in classpath for class \"" + serviceClass.getSimpleName() + "\"");
    }

    /**
     * Always throws, so a field whose type cannot be resolved stops the whole resolution.
     */
    public void reportNullInstance() throws ServiceException {
        throw new ServiceException("Request to resolve dependency returned null instance");
    }
}
