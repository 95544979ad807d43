/*
 * Finds certificate service manager rows through the inherited findByPattern.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.CertServiceMgr;

/**
 * The certificate service managers (D-Trust CSM) of the servers.
 */
public class CertServiceMgrDao extends BusinessLogic<CertServiceMgr> {

    /**
     * The pattern sets only the server id and the active flag, and the lookup runs on the
     * connection the caller passes in.
     */
    public List<CertServiceMgr> find(Long serverId, boolean active, Connection con) throws SQLException {
        CertServiceMgr pattern = new CertServiceMgr();
        pattern.setServerId(serverId);
        pattern.setActive(active);
        return findByPattern(pattern, con);
    }
}
