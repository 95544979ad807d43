package welroren.secsignerext;

/**
 * Interface for dependency resolvers.
 *
 */
public interface Resolver {

}
