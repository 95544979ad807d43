package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.UserGroup;

/**
 * The local user groups of the orgs.
 */
public class UserGroupDao extends BusinessLogic<UserGroup> {

    /**
     * @return the id of the parent group of the group, or null.
     */
    public Long findParentGroupId(Long userGroupId, Connection con) throws SQLException, JobException {
        UserGroup group = findById(userGroupId, con);
        // Gives null both when the group is missing and when it has no parent.
        return group == null ? null : group.getParentId();
    }

    /**
     * @return the group of that name in the org, or null.
     */
    public UserGroup findByNameInOrg(String name, Long orgId, Connection con) throws SQLException, JobException {
        UserGroup pattern = new UserGroup();
        pattern.setName(name);
        pattern.setOrgId(orgId);
        // Name and org must both match. With duplicate names, the first row returned is given.
        return CollectionUtil.firstOrNull(findByPattern(pattern, con));
    }

    /**
     * Passes the filter straight to the pattern search.
     */
    public List<UserGroup> search(UserGroup filter, Connection con) throws SQLException {
        return findByPattern(filter, con);
    }
}
