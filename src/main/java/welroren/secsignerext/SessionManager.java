package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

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

    /**
     * @return the LDAP directory of the session's org, or null when it has none.
     */
    default welroren.mobile.bo.ExtLdapDir getLdapDir() throws SQLException {
        // This is the default for sessions without LDAP, so callers must handle a null directory.
        return null;
    }
}
