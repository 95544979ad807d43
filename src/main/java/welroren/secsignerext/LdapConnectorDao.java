package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The LDAP connectors (table LdapConnector).
 */
public class LdapConnectorDao extends BusinessLogic<LdapConnector> {

    /**
     * @param throwIfNotFound throw a JobException (code 2) instead of giving null.
     */
    public LdapConnector findConnector(Long connectorId, Long userIdId, boolean throwIfNotFound, Connection con) throws SQLException, JobException {
        LdapConnector connector = findById(connectorId, con);
        // A missing connector gives null unless throwIfNotFound asks for JobException code 2 with
        // the id in its message.
        if (connector == null && throwIfNotFound) throw new JobException(2, "No LDAP connector " + connectorId);
        return connector;
    }
}
