package welroren.secsignerext;

/**
 * The identity of a user that owns a resource.
 */
public interface UserIdentity {

    /**
     * @return the user-ID of the user that owns a resource
     */
    Long getUserId();

    /**
     * @return the username of the user that owns a resource
     */
    String getUsername();
}
