/*
 * Reads and writes, per org and action type, whether an inheritable action is enabled. Each lookup
 * or delete fills a pattern with the org id and, where given, the type's label.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import welroren.bo.OrgInheritAction;

/**
 * The settings of the orgs for the inheritable actions.
 */
public class OrgInheritActionDao extends BusinessLogic<OrgInheritAction> {

    public Set<OrgInheritAction> findAllByOrgId(Long orgId, Connection con) throws SQLException, JobException {
        OrgInheritAction pattern = new OrgInheritAction();
        pattern.setOrgId(orgId);
        // Copying into a set drops the order of the rows.
        return new HashSet<>(findByPattern(pattern, con));
    }

    /**
     * @return the org's setting of the action type, or null.
     */
    public OrgInheritAction findByOrgIdAndType(Long orgId, SignUpType type, Connection con) throws SQLException, JobException {
        OrgInheritAction pattern = new OrgInheritAction();
        pattern.setOrgId(orgId);
        pattern.setActionType(type.getLabel());
        // When several rows match, only the first is returned.
        return CollectionUtil.firstOrNull(findByPattern(pattern, con));
    }

    public void deleteByOrgId(Long orgId, Connection con) throws SQLException {
        OrgInheritAction pattern = new OrgInheritAction();
        pattern.setOrgId(orgId);
        deleteByPattern(pattern, con);
    }

    public void insertAction(Long orgId, SignUpType type, Boolean value, Connection con) throws SQLException, JobException {
        OrgInheritAction action = new OrgInheritAction();
        action.setOrgId(orgId);
        action.setActionType(type.getLabel());
        action.setEnabled(value);
        try {
            insert(action, con);
        } catch (ScheduleException e) {
            // A ScheduleException from insert is rethrown as a JobException with its message, so
            // callers need handle only SQL and job errors.
            throw new JobException(e.getMessage(), e);
        }
    }
}
