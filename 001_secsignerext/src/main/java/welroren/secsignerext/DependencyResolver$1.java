package welroren.secsignerext;

import java.util.Set;

/**
 * Just collect the registered classes.
 */
class DependencyResolver$1 extends ResolutionCallbacks {
    /**
     * Collects service, implementation and field classes seen during a resolution pass.
     */
    Set collected;

    DependencyResolver$1(DependencyResolver resolver, Set collected) {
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
