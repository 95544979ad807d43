package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcClient;
import welroren.secsignerext.*;

/**
 * Reads the clients of the OpenID Connect provider (table OidcClient).
 */
public class OidcClientFactory extends BusinessLogic<OidcClient> {

    /**
     * Neither argument is used; only the entity class goes to the base.
     */
    public OidcClientFactory(MailSender hub, BaseSession caller) {
        super(OidcClient.class);
    }

    /**
     * @throws JobException (code 2) when there is no client of the id.
     */
    public OidcClient getClient(String clientId, Connection con) throws SQLException, JobException {
        // Only the client id is set on the pattern, so the search matches by that id alone.
        OidcClient pattern = new OidcClient();
        pattern.setClientId(clientId);
        List<OidcClient> found = findByPattern(pattern, con);
        if (found.isEmpty()) throw new JobException(2, "No OpenID Connect client '" + clientId + "'");
        // If more than one row matches, the first one found is returned.
        return found.get(0);
    }
}
