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
}
