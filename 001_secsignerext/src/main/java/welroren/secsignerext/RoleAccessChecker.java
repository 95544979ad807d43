package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;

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
        return AbstractRoleDefinition.isRegistered(role) && userStore.findRoles(orgId, userId, connection).contains(role);
    }
}
