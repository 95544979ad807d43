/*
 * Maps each listed config entity to its repository class and hands out one shared repository per
 * entity class, created on first request. An entity class without an entry gets a plain
 * BusinessLogic for that class. The instances are cached through computeIfAbsent on a
 * ConcurrentHashMap, so callers of get for the same class receive the same object.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.StripeConfig;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SmsProvConfig;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowSettings;

/**
 * Holds the repository of each config entity, for the config services; other entities get the
 * plain data access by example.
 */
public final class BusinessLogicFactory {

    /**
     * Each repository class here must extend BusinessLogic and have a public no-argument
     * constructor, because create builds it by reflection and casts it.
     */
    private static final Map<Class<?>, Class<?>> repositories = Map.of(
            SignUpConf.class, SignUpConfRepository.class,
            IdProfileConf.class, IdProfileConfMapper.class,
            UserConfig.class, UserConfigRepository.class,
            WorkflowConf.class, WorkflowConfBo.class,
            WorkflowSettings.class, WorkflowSettingsBo.class,
            SoftSignUnit.class, SoftSignUnitRepository.class,
            RemoteSigProv.class, RemoteSigProvRepository.class,
            SigAnnotation.class, SigAnnotationRepository.class,
            StripeConfig.class, StripeConfigRepository.class,
            SmsProvConfig.class, SmsProvConfigRepository.class);

    private static final Map<Class<?>, BusinessLogic<?>> instances = new ConcurrentHashMap<>();

    private BusinessLogicFactory() {
    }

    /**
     * @return the one repository of the entity class.
     */
    public static <U> U get(Class<? extends BusinessObject> entityClass) {
        // The unchecked cast lets callers assign the result to the repository's own type; a wrong
        // target type fails with ClassCastException at the caller.
        return (U) instances.computeIfAbsent(entityClass, BusinessLogicFactory::create);
    }

    private static BusinessLogic<?> create(Class<?> entityClass) {
        Class<?> repository = repositories.get(entityClass);
        if (repository == null) return new BusinessLogic<>((Class<BusinessObject>) entityClass);
        try {
            // When creation throws, computeIfAbsent stores nothing, so the next get for that class
            // tries again.
            return (BusinessLogic<?>) repository.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the repository " + repository.getName() + ": " + e, e);
        }
    }
}
