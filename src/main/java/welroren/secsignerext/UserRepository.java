package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.user.bo.UserRole;

/**
 * The roles assigned to the users, from which their rights come.
 */
@Service(module = Module.IDSERVER, scope = ScopeType.REQUEST)
public class UserRepository extends BusinessLogic<UserRole> {

    /**
     * @return the names of the roles assigned to the user in the organization.
     */
    public List<String> findRoles(Long orgId, Long userId, Connection con) throws SQLException {
        UserRole pattern = new UserRole();
        pattern.setOrgId(orgId);
        pattern.setUserId(userId);
        List<String> roles = new ArrayList<>();
        // One name per role row, in the order the pattern search returns. Duplicates are kept, and
        // a user without roles gives an empty list.
        for (UserRole role : findByPattern(pattern, con)) roles.add(role.getRole());
        return roles;
    }
}
