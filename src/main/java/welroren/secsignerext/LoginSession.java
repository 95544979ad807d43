package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

/**
 * The session of a user who logged in with his SecSign ID and password, for one request.
 */
public class LoginSession implements SessionManager, RepositoryAccess {

    private final SecSignID user;

    private boolean ended;

    /**
     * The user must not be null: every getter reads from it.
     */
    public LoginSession(SecSignID user) {
        this.user = user;
    }

    @Override
    public Long getOrgId() {
        return user.getOrgId();
    }

    @Override
    public Long getUserId() {
        return user.getUserIdId();
    }

    @Override
    public String getUserName() {
        return user.getIdName();
    }

    /**
     * @return the kind of user, see {@link BaseRestResource}.
     */
    public Integer getUserType() {
        return user.getUserTypeId();
    }

    @Override
    public boolean hasRight(String right, UserRepository users, Connection con) throws ServiceException {
        try {
            // Rights come from the roles of this org and user; an SQL failure becomes a
            // ServiceException naming the user.
            return AbstractRoleDefinition.grants(users.findRoles(getOrgId(), getUserId(), con), right);
        } catch (SQLException e) {
            throw new ServiceException("Cannot read the roles of user '" + getUserName() + "': " + e.getMessage(), e);
        }
    }

    /**
     * @return false once the request has ended.
     */
    @Override
    public boolean isValid() {
        // Only a flag: end() is the only thing that invalidates the session, and nothing times
        // out.
        return !ended;
    }

    /**
     * Ends the session with its request.
     */
    public void end() {
        ended = true;
    }

    @Override
    public welroren.mobile.bo.ExtLdapDir getLdapDir() throws java.sql.SQLException {
        welroren.mobile.bo.ExtLdapDir pattern = new welroren.mobile.bo.ExtLdapDir();
        pattern.setOrgId(getOrgId());
        // Borrows a pooled connection of the main database and gives it back in finally, even when
        // the query throws.
        ConnectionPool db = ServerContext.current().getDatabase("main");
        java.sql.Connection con = db.getConnection();
        try {
            // The directory is looked up by org id alone.
            return CollectionUtil.firstOrNull(new BusinessLogic<>(welroren.mobile.bo.ExtLdapDir.class).findByPattern(pattern, con));
        } finally {
            db.release(con);
        }
    }
}
