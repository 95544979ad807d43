package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserGroup;

/**
 * The generic user groups of the orgs.
 */
public class GenericUserGroupDao extends BeanCopier<GenericUserGroup> {

    public GenericUserGroupDao(ServerContext context, RepositoryAccess repository) {
        super(context, repository);
    }

    @Override
    protected GenericUserGroup newEntity() {
        return new GenericUserGroup();
    }

    /**
     * @return the name of the local user group that the generic group refers to, or null.
     */
    public String getReferencedName(Long genericGroupId, Connection con) throws JobException, SQLException {
        // The result is null when the generic group, or the user group it refers to, is not found.
        GenericUserGroup group = findById(genericGroupId, con);
        UserGroup local = group == null ? null : DaoFactory.get(UserGroupDao.class).findById(group.getUserGroupId(), con);
        return local == null ? null : local.getName();
    }

    /**
     * @return the generic group of the org that refers to the user group, inserted when there is
     * none yet.
     */
    public GenericUserGroup findOrCreate(Long refType, Long userGroupId, Long orgId, Connection con) throws JobException {
        GenericUserGroup group = new GenericUserGroup();
        group.setRefType(refType);
        group.setUserGroupId(userGroupId);
        group.setOrgId(orgId);
        try {
            // Looks up by ref type, user group and org together, so an existing group is returned
            // only when all three match.
            GenericUserGroup found = CollectionUtil.firstOrNull(findByPattern(group, con));
            if (found != null) return found;
            insert(group, con);
            return group;
        } catch (SQLException | ScheduleException e) {
            // SQL and schedule failures both become a JobException that names the user group id.
            throw new JobException("Cannot find or create the generic user group of user group " + userGroupId + ": " + e.getMessage(), e);
        }
    }
}
