package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Holds one data access object per class. A DAO is created with its no-arg constructor, or with
 * its constructor {@code (ServerContext, RepositoryAccess)} from the current server context.
 */
public final class DaoFactory {

    private static final Map<Class<?>, Object> daos = new ConcurrentHashMap<>();

    /**
     * The checks run when a DAO of the key class or of a sub class is asked for.
     */
    private static final Map<Class<?>, Predicate<Class<?>>> guards = new ConcurrentHashMap<>();

    private DaoFactory() {
    }

    public static <D> D get(Class<D> daoClass) {
        // Guards run on every call, before the cache lookup, so a cached DAO is checked again each
        // time it is asked for.
        for (Map.Entry<Class<?>, Predicate<Class<?>>> guard : guards.entrySet()) {
            // The result of test is ignored; a guard refuses only by throwing. Several matching
            // guards all run, in map order.
            if (guard.getKey().isAssignableFrom(daoClass)) guard.getValue().test(daoClass);
        }
        // computeIfAbsent keeps at most one instance per class; the cast is unchecked.
        return (D) daos.computeIfAbsent(daoClass, DaoFactory::create);
    }

    /**
     * Registers a check that runs, with the class asked for, whenever a DAO of the class or of a
     * sub class is asked for; the check throws to refuse it.
     */
    public static <D> void get(Class<D> daoClass, Predicate<Class<?>> guard) {
        // A second registration for the same class replaces the earlier guard.
        guards.put(daoClass, guard);
    }

    public static <D> D getDao(Class<D> daoClass) {
        return get(daoClass);
    }

    private static Object create(Class<?> daoClass) {
        try {
            try {
                return daoClass.getConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                // Used only when no no-arg constructor exists; the RepositoryAccess argument is
                // always null.
                return daoClass.getConstructor(ServerContext.class, RepositoryAccess.class)
                        .newInstance(ServerContext.getInstance(), null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the DAO " + daoClass.getName() + ": " + e, e);
        }
    }
}
