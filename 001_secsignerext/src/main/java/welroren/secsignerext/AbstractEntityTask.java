package welroren.secsignerext;

/**
 * A task on entities of one kind; the subclass supplies the empty entity that the task fills.
 */
public abstract class AbstractEntityTask<T> {

    protected final ServerContext context;

    protected final RepositoryAccess repository;

    protected AbstractEntityTask(ServerContext context, RepositoryAccess repository) {
        this.context = context;
        this.repository = repository;
    }

    protected abstract T createEntity();
}
