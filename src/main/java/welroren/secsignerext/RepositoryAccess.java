package welroren.secsignerext;

/**
 * Access to the repositories of a request; handed to the DAOs, copiers and cleaners that are built with it.
 */
public interface RepositoryAccess {
}
