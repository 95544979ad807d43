package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The links of the orgs to their sign-up configurations.
 */
public class SignUpConfLinkDao {

    /**
     * Deletes the org's links to the sign-up configuration.
     */
    public void deleteLinks(Long signUpConfId, Long orgId, Connection con) throws SQLException {
        try (PreparedStatement stmt = con.prepareStatement("DELETE FROM SignUpConfLink WHERE signUpConfId = ? AND orgId = ?")) {
            // setLong takes a primitive, so a null id throws NullPointerException before the
            // delete runs.
            stmt.setLong(1, signUpConfId);
            stmt.setLong(2, orgId);
            stmt.executeUpdate();
        }
    }
}
