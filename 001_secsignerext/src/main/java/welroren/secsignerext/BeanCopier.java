package welroren.secsignerext;

/**
 * The data access of a business object class whose subclass creates its fresh objects (the same
 * base as {@link BusinessLogic}, under the name that the copying code uses).
 *
 * @param <T> the business object class.
 */
public abstract class BeanCopier<T extends BusinessObject> extends BusinessLogic<T> {

    protected final ServerContext context;

    protected BeanCopier(ServerContext context, RepositoryAccess repository) {
        this.context = context;
    }

    /**
     * @return a fresh business object of the class.
     */
    protected abstract T newEntity();

    /**
     * Copies the attributes (all but the id) that both objects have, by name.
     */
    public static void copy(Object from, Object to) {
        try {
            for (java.lang.reflect.Field target : BusinessObject.attributeFields(to.getClass())) {
                if (target.getName().equals("id")) continue;
                for (java.lang.reflect.Field source : BusinessObject.attributeFields(from.getClass())) {
                    if (source.getName().equals(target.getName()) && target.getType().isAssignableFrom(source.getType())) {
                        target.set(to, source.get(from));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot copy " + from.getClass().getName() + ": " + e, e);
        }
    }
}
