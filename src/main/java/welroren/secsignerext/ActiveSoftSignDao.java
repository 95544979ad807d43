package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.ActiveSoftSign;

/**
 * The active root sign units of the servers.
 */
public class ActiveSoftSignDao extends BusinessLogic<ActiveSoftSign> {

    /**
     * @return the server's active root sign unit, or null.
     */
    public ActiveSoftSign find(Long serverId, Connection con) throws SQLException {
        ActiveSoftSign pattern = new ActiveSoftSign();
        pattern.setServerId(serverId);
        // When several rows match, the first that findByPattern returns is taken; none gives null.
        return CollectionUtil.firstOrNull(findByPattern(pattern, con));
    }
}
