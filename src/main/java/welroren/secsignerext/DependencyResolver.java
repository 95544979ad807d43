package welroren.secsignerext;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Dependency resolver instantiates services and injects resolved services into their fields.
 * If there are multiple implementations for the service interface, but only one service
 * class should be resolved, it can be configured with 'allowMultipleImplementations' to return any class
 * in resolved list.
 * <br><br>
 * There is possibility to register additional {@link ServiceRegistry} which can contain specific service
 * instances to use instead of creating new ones from classes found on classpath.
 *
 */
public class DependencyResolver implements Resolver {

    /**
     * List of registries used to find already registered service instances.
     */
    private List<ServiceRegistry> registries = new ArrayList<>();

    /**
     * Annotation that needs to be present on service target classes.
     */
    private final Class<Service> serviceAnnotationType = Service.class;

    /**
     * Packages that need to be scanned for service implementation classes.
     */
    private List<String> packages;

    /**
     * Map describing dependencies between modules.
     */
    private Map<Module, List<Module>> moduleDependencies;

    /**
     * Map describing scope dependencies (dependent scopes should be longer living scopes).
     */
    private EnumMap<ScopeType, List<ScopeType>> scopeDependencies;

    /**
     * Indicates if multiple implementations for one single service interface are allowed.
     */
    private boolean allowMultipleImplementations;

    /**
     * Registries are added first so the cache and dependency maps are set up after a null registry
     * has already been rejected.
     */
    public DependencyResolver(List<String> packages, List<ServiceRegistry> registries, boolean allowMultiple) throws ServiceException {
        this.allowMultipleImplementations = allowMultiple;

        // Add registered registries
        if (registries != null) {
            for (ServiceRegistry registry : registries) {
                addRegistry(registry);
            }
        }

        this.packages = packages;

        // Register the cache of implementation classes
        CacheRegistry.getContext()
                .registerCache(DependencyResolver.class, String.class, ClassList.class)
                .init();

        initDependencyMaps();
    }

    public DependencyResolver(String packageName, List<ServiceRegistry> registries) throws ServiceException {
        this(Arrays.asList(packageName), registries, false);
    }

    /**
     * This initializes the basic dependency map for modules and scopes. Each key maps to the list of
     * elements it may depend on.<br>
     * If the dependency is in the corresponding list, then its treated as valid dependency.
     */
    private final void initDependencyMaps() {
        // A REQUEST service may also use STATELESS services; every scope may always use itself.
        scopeDependencies = new EnumMap<>(ScopeType.class);
        scopeDependencies.put(ScopeType.REQUEST, new ArrayList<>(Collections.singletonList(ScopeType.STATELESS)));

        // Both portal modules may use IDSERVER; every module may always use itself, and IDSERVER
        // may use nothing else.
        moduleDependencies = new EnumMap<>(Module.class);
        moduleDependencies.put(Module.SIGNATURE_PORTAL, new ArrayList<>(Collections.singletonList(Module.IDSERVER)));
        moduleDependencies.put(Module.PORTAL, new ArrayList<>(Collections.singletonList(Module.IDSERVER)));
    }

    @NotNull
    final Map<Module, List<Module>> getModuleDependencies() {
        return Collections.unmodifiableMap(this.moduleDependencies);
    }

    final Map<ScopeType, List<ScopeType>> getScopeDependencies() {
        return Collections.unmodifiableMap(this.scopeDependencies);
    }

    /**
     * Searches registries in the order added and returns the first exact-class match, or null when
     * none has it.
     */
    private final <T> T findInRegistries(Class<T> serviceType) {
        Object service = null;

        // Iterate through all registries to find the service
        for (ServiceRegistry registry : registries) {
            service = registry.getService(serviceType);
            if (service != null) return (T) service;
        }

        return (T) service;
    }

    /**
     * Like findInRegistries but accepts any registered instance assignable to the type.
     */
    private final <T> T findAssignableInRegistries(@NotNull Class<T> serviceType) {
        Object service = null;

        // Iterate through all registries to find the service
        for (ServiceRegistry registry : registries) {
            service = registry.findService(serviceType);
            if (service != null) return (T) service;
        }

        return (T) service;
    }

    /**
     * Resolves the service of the given class together with its dependencies.
     * <br>
     * Injection is performed recursively for the fields of the service. Each service is
     * also checked for dependencies on other modules and scopes.
     *
     * @param <T> the type of service to resolve.
     * @param targetClass class of the service
     * @return the service object instance with resolved dependencies
     * @throws ServiceException thrown when not possible to create new service instance for
     * dependency.
     * @throws DependencyException thrown when dependency is not valid.
     */
    public <T> T getService(@NotNull Class<T> targetClass) throws ServiceException, DependencyException {
        DependencyNode node = new DependencyNode();
        ResolutionCallbacks callbacks = new ResolutionCallbacks(this);
        return resolve(targetClass, callbacks, node);
    }

    /**
     * Helper method for {@link #getService(Class)} that implements all necessary functionality.
     *
     * @param <T> service type returned.
     * @param targetClass the class that the service has to implement.
     * @param callbacks the callbacks used during resolution.
     * @param parent the node of the dependency chain.
     * @return service object instance with resolved dependencies
     * @throws ServiceException thrown when not possible to create new service instance for
     * dependency.
     * @throws DependencyException thrown when dependency is not valid.
     */
    private final <T> T resolve(@NotNull Class<T> targetClass, ResolutionCallbacks callbacks, DependencyNode parent) throws ServiceException, DependencyException {
        // Check if the service was already initialized
        T service = findInRegistries(targetClass);
        // Exact registration wins over an assignable one, and a new instance is created only when
        // neither exists.
        if (service == null) service = findAssignableInRegistries(targetClass);
        if (service == null) service = createService(targetClass, callbacks, parent);
        return service;
    }

    private final <T> T createService(Class<T> serviceClass, ResolutionCallbacks callbacks, DependencyNode parent)
            throws ServiceException, DependencyException {
        try {
            // The service was not initialized, but maybe we have an implementation for this service class.
            Optional<Class<T>> serviceClassOpt = findImplementation(serviceClass);
            if (!serviceClassOpt.isPresent()) {
                callbacks.reportMissingService(serviceClass);
                return null;
            }

            // Instantiate the service
            Class<T> implClass = serviceClassOpt.get();
            Service serviceAnnotation = implClass.getAnnotation(serviceAnnotationType);
            if (serviceAnnotation == null) {
                throw new ServiceException("Service is missing @Service annotation");
            }

            // Create a new object instance of the service
            T targetService = implClass.getConstructor().newInstance();
            // The node gets the instance before fields are resolved so nested nodes can detect it
            // as a cycle.
            parent.setInstance(targetService);
            // Registered before injection so a dependency that needs this same class finds this
            // instance instead of creating another.
            callbacks.registerService(serviceClass, implClass, targetService);

            // Inject all declared fields
            for (Field field : ReflectionHelper.getFields(implClass)) {
                try {
                    // Instantiate the new service to resolve dependencies on
                    Class<?> fieldClass = field.getType();
                    // Each field gets a new node whose child is the parent chain, so isCircular
                    // sees the whole path back to the root.
                    DependencyNode node = new DependencyNode();
                    node.addChild(parent);
                    // Every field of the class is resolved, whatever its annotation, so each field
                    // type needs a service or SkipInjection.
                    Object serviceField = resolve(fieldClass, callbacks, node);
                    if (serviceField == null) {
                        callbacks.reportNullInstance();
                        continue;
                    }

                    node.setInstance(serviceField);
                    if (node.isCircular(serviceField))
                        Log.warn("Warning, circular dependency detected! New [dependency] was already present in dependency chain: " + node.describePath(serviceField));

                    // The module and scope check uses the class of the injected instance, since the
                    // field type may be an interface.
                    callbacks.validateDependency(implClass, serviceField.getClass(), serviceField);

                    // Set the resolved dependency
                    field.setAccessible(true);
                    field.set(targetService, serviceField);
                } catch (ServiceException e) {
                    throw new ServiceException("Cannot resolve dependency for field \"" + field.getName() + "\" of type \"" + field.getType().getSimpleName()
                            + "\"", e);
                } catch (DependencyException e) {
                    throw new DependencyException("Failed check for field \"" + field.getName() + "\" of type \"" + field.getType().getSimpleName() + "\"", e);
                }
            }

            return targetService;
        } catch (ServiceException e) {
            // Nested failures are wrapped once per level, so the message lists the chain of
            // classes that could not be built.
            throw new ServiceException("Cannot resolve dependency for class \"" + serviceClass.getSimpleName() + "\". Reason: " + e.getLocalizedMessage(), e);
        } catch (DependencyException e) {
            throw new DependencyException("Cannot resolve dependency for class \"" + serviceClass.getSimpleName() + "\". Reason: " + e.getLocalizedMessage(), e);
        } catch (InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException e) {
            throw new ServiceException("Cannot instantiate type \"" + serviceClass.getSimpleName() + "\". Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Searches for any class implementation for given service class. Unless multiple implementations are
     * allowed, this fails when more than one service class is found.
     *
     * @param serviceClass the class of the service we are looking for.
     * @param <T> class of service
     * @return the {@link Optional} class implementing the service.
     * @throws ServiceException when searching for service implementation failed.
     * @throws DependencyException when there is more than one implementation class for given service.
     */
    private final <T> Optional<Class<T>> findImplementation(Class<T> serviceClass) throws ServiceException, DependencyException {
        // Skip service classes marked for injection skip
        if (serviceClass.getAnnotation(SkipInjection.class) != null) return Optional.empty();

        // Each candidate is filtered to classes that are assignable to the requested type.
        List<Class<T>> implementationList = findImplementations(serviceClass).stream()
                .filter(serviceClass::isAssignableFrom)
                .collect(Collectors.toList());

        if (implementationList.isEmpty()) return Optional.empty();

        // With multiple implementations allowed, findAny picks one without a defined choice.
        if (!this.allowMultipleImplementations && implementationList.size() > 1) {
            throw new AmbiguousServiceException("Found more than one service implementation for given interface "
                    + serviceClass.getName() + ": " + implementationList);
        }

        return implementationList.stream().findAny();
    }

    public <T> List<Class<T>> findImplementations(Class<T> serviceClass) {
        Cache cache = CacheRegistry.getContext().getCache(DependencyResolver.class);
        ClassList<T> classes = new ClassList<>();

        for (String pkg : packages) {
            // A ServiceException from loading is wrapped unchecked because the loader lambda
            // cannot throw checked exceptions.
            classes.addAll((ClassList<T>) cache.getOrLoad(pkg, () -> {
                try {
                    return ClassList.copyOf(ServiceLoader.load(pkg, serviceAnnotationType, true));
                } catch (ServiceException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }));
        }

        return classes;
    }

    /**
     * New services are always registered into the most recently added registry; an empty registry
     * list throws here.
     */
    final ServiceRegistry getLastRegistry() {
        return registries.get(registries.size() - 1);
    }

    public void addRegistry(ServiceRegistry registry) throws ServiceException {
        if (registry == null) {
            throw new ServiceException("Error while initializing the dependency resolver. Null registry was given. Was initRequestScopedDependencyRegistry called?");
        }
        registries.add(registry);
    }

    /**
     * Just collect the registered classes.
     */
    private static class CollectingCallbacks extends ResolutionCallbacks {
        /**
         * Collects service, implementation and field classes seen during a resolution pass.
         */
        Set<Class<?>> collected;

        CollectingCallbacks(DependencyResolver resolver, Set<Class<?>> collected) {
            super(resolver);
            this.collected = collected;
        }

        /**
         * Missing services and null instances are silently ignored here, so collecting continues
         * instead of failing.
         */
        @Override
        public void reportMissingService(Class<?> serviceClass) {
        }

        @Override
        public void reportNullInstance() {
        }

        @Override
        public <T> void registerService(Class<T> serviceClass, Class<T> serviceImplClass, T serviceImpl) {
            super.registerService(serviceClass, serviceImplClass, serviceImpl);
            this.collected.add(serviceClass);
            this.collected.add(serviceImplClass);
        }

        @Override
        public void validateDependency(Class<?> serviceClass, Class<?> fieldClass, Object serviceField) throws DependencyException {
            super.validateDependency(serviceClass, fieldClass, serviceField);
            this.collected.add(fieldClass);
        }
    }

    private static class ClassList<T> extends ArrayList<Class<T>> {

        private static final long serialVersionUID = -7816756900758309102L;

        public ClassList() {}

        public static <T> ClassList<T> copyOf(List<Class<T>> values) {
            ClassList<T> list = new ClassList<>();
            list.addAll(values);
            return list;
        }

    }

}
