package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one data access object per class. A DAO is created with its no-arg constructor, or with
 * its constructor {@code (ServerContext, RepositoryAccess)} from the current server context.
 */
public final class DaoFactory {

    private static final Map<Class<?>, Object> daos = new ConcurrentHashMap<>();

    private DaoFactory() {
    }

    public static <D> D get(Class<D> daoClass) {
        return (D) daos.computeIfAbsent(daoClass, DaoFactory::create);
    }

    public static <D> D getDao(Class<D> daoClass) {
        return get(daoClass);
    }

    private static Object create(Class<?> daoClass) {
        try {
            try {
                return daoClass.getConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                return daoClass.getConstructor(ServerContext.class, RepositoryAccess.class)
                        .newInstance(ServerContext.getInstance(), null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the DAO " + daoClass.getName() + ": " + e, e);
        }
    }
}
