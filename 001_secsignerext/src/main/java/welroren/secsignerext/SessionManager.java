package welroren.secsignerext;

import java.sql.Connection;

/**
 * The session of the user who makes a request; it lives for the request.
 */
public interface SessionManager {

    Long getOrgId();

    Long getUserId();

    String getUserName();

    /**
     * @return whether the roles assigned to the user grant the right (an operation name).
     */
    boolean hasRight(String right, UserRepository users, Connection con) throws ServiceException;

    boolean isValid();
}
