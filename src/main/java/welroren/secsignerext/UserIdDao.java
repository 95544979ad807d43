package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserId;

/**
 * The users of the orgs (table UserId).
 */
public class UserIdDao extends BusinessLogic<UserId> {

    /**
     * @param throwIfNotFound throw a JobException (code 2) instead of giving null.
     */
    public UserId findUserId(Long id, boolean throwIfNotFound, Connection con) throws SQLException, JobException {
        UserId userId = findById(id, con);
        // Without the flag, a missing user gives null.
        if (userId == null && throwIfNotFound) throw new JobException(2, "No user " + id);
        return userId;
    }

    /**
     * Same as findUserId with the flag off: a missing user gives null.
     */
    public UserId loadUserId(Long id, Connection con) throws SQLException, JobException {
        return findById(id, con);
    }

    /**
     * @return a new user of the org.
     */
    public UserId createUserId(Long orgId, Connection con) throws SQLException, JobException, ScheduleException {
        UserId userId = new UserId();
        userId.setOrgId(orgId);
        // Only the org is set before the insert; the caller reads the ids from the returned
        // object.
        insert(userId, con);
        return userId;
    }
}
