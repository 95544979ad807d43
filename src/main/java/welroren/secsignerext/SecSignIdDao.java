package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SecSignID;

/**
 * Reads the SecSign IDs.
 */
public class SecSignIdDao extends BusinessLogic<SecSignID> {

    /**
     * @return the SecSign ID of the user, or null.
     */
    public SecSignID findByUserIdId(Long userIdId, Connection con) throws SQLException {
        SecSignID pattern = new SecSignID();
        pattern.setUserIdId(userIdId);
        List<SecSignID> found = findByPattern(pattern, con);
        // Only the first match is returned. When several rows match, which one comes first depends
        // on findByPattern.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @param orgId the organization, or null for any.
     * @return the SecSign ID of the name, or null when there is none and no exception is asked for.
     * @throws JobException with error code 2 when there is none and throwNotFound is set.
     */
    public SecSignID findByUsername(String username, Long orgId, boolean throwNotFound, Connection con) throws JobException, SQLException {
        SecSignID pattern = new SecSignID();
        pattern.setSecSignId(username);
        pattern.setOrgId(orgId);
        List<SecSignID> found = findByPattern(pattern, con);
        // Error code 2 separates not-found from database failures, which arrive as SQLException.
        if (found.isEmpty() && throwNotFound) throw new JobException(2, "SecSign ID '" + username + "' not found");
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The same as {@link #findByUsername}: every user here has a SecSign ID.
     */
    public SecSignID findSecSignIdByUsername(String username, Long orgId, boolean throwNotFound, Connection con) throws JobException, SQLException {
        // Delegates unchanged, so both methods take the same arguments and throw the same error
        // code 2.
        return findByUsername(username, orgId, throwNotFound, con);
    }
}
