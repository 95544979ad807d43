package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;

import welroren.secsignersigg.RequestContext;

/**
 * Tells whether a user has a role.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class RoleAccessChecker {

    @Inject
    private Connection connection;

    @Inject
    private UserRepository userStore;

    /**
     * @param role the role's name
     * @param session the session of the caller
     * @param address the client's address, may be null; roles here do not depend on it
     * @return whether the role is registered and assigned to the user in the organization
     */
    public boolean hasRole(Long orgId, String role, Long userId, SessionManager session, InetAddress address) throws SQLException {
        // The role must be registered before the store is asked, so an unknown role name never
        // reaches it. Neither the session nor the address is used.
        return AbstractRoleDefinition.isRegistered(role) && userStore.findRoles(orgId, userId, connection).contains(role);
    }

    /**
     * @param orgId the organization of the group
     * @param authToken the user's authentication, may be null; groups here do not depend on it
     * @param address the client's address, may be null; groups here do not depend on it
     * @return whether the user's login type is a member of the org's group of that name
     */
    public boolean isInGroup(Long userId, String group, Long orgId, RequestContext authToken, InetAddress address)
            throws SQLException, JobException {
        // A user is a member when any of their SecSignID rows has a login type listed for the
        // named group of the org. Neither authToken nor address is used.
        try (java.sql.PreparedStatement stmt = connection.prepareStatement("SELECT 1 FROM UserGroup g"
                + " JOIN UserGroupMember m ON m.userGroupId = g.id JOIN SecSignID s ON s.userTypeId = m.loginType"
                + " WHERE g.orgId = ? AND g.name = ? AND s.userIdId = ?")) {
            // orgId and userId must not be null, because setLong unboxes them.
            stmt.setLong(1, orgId);
            stmt.setString(2, group);
            stmt.setLong(3, userId);
            try (java.sql.ResultSet rs = stmt.executeQuery()) {
                // A single row is enough; duplicate matches make no difference.
                return rs.next();
            }
        }
    }
}
