package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.user.bo.UserGroup;

/**
 * The members of the user groups; a login type as member puts each new user of that type in the
 * group.
 */
public class UserGroupMemberDao {

    /**
     * @return the groups of the org (with their ids) that the login type is a member of.
     */
    public static Iterable<UserGroup> findGroupsForLoginType(Long orgId, Connection con, Long loginType) throws SQLException {
        // The groups carry only their ids, in ascending order. A group appears once per matching
        // member row.
        List<UserGroup> groups = new ArrayList<>();
        try (PreparedStatement stmt = con.prepareStatement("SELECT g.id FROM UserGroup g JOIN UserGroupMember m ON m.userGroupId = g.id"
                + " WHERE g.orgId = ? AND m.loginType = ? ORDER BY g.id")) {
            // setLong takes a primitive, so a null orgId or loginType fails when it is unboxed.
            stmt.setLong(1, orgId);
            stmt.setLong(2, loginType);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    UserGroup group = new UserGroup();
                    group.setId(rs.getLong(1));
                    groups.add(group);
                }
            }
        }
        return groups;
    }
}
