package welroren.secsignerext;

/**
 * A task on entities of one kind; the subclass supplies the empty entity that the task fills. It
 * is the {@link BeanCopier} under the name that the entity tasks use.
 */
public abstract class AbstractEntityTask<T extends BusinessObject> extends BeanCopier<T> {

    protected AbstractEntityTask(ServerContext context, RepositoryAccess repository) {
        super(context, repository);
    }

    /**
     * Must return a new, empty entity on each call, because the task fills the instance it gets.
     */
    protected abstract T createEntity();

    @Override
    protected T newEntity() {
        return createEntity();
    }
}
