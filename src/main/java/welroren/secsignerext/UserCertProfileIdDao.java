package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.UserCertProfileId;

/**
 * The certificate profiles of the user certificates made at login.
 */
public class UserCertProfileIdDao extends BusinessLogic<UserCertProfileId> {

    /**
     * @return the id of the certificate profile selected for the e-mail address on the server, or
     * null.
     */
    public Long find(Long serverId, String email, Connection con) throws SQLException {
        UserCertProfileId pattern = new UserCertProfileId();
        pattern.setServerId(serverId);
        pattern.setEmail(email);
        // Server and e-mail must both match. With several matches, the first one the pattern
        // search returns wins.
        UserCertProfileId found = CollectionUtil.firstOrNull(findByPattern(pattern, con));
        return found == null ? null : found.getCertProfileId();
    }
}
