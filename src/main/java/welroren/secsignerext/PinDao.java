package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * The PIN logins of the users with an external account (table Pin).
 */
public class PinDao extends BusinessLogic<Pin> {

    /**
     * @return the user's PIN login, or null.
     */
    public Pin findPin(Long userIdId, Long orgId, Connection con) throws SQLException {
        // Fetches only the id, then loads the full row by that id.
        try (var stmt = prepare(con, "SELECT ID FROM Pin WHERE \"USERIDID\" = ? AND \"ORGID\" = ?", List.of(userIdId, orgId));
             var rs = stmt.executeQuery()) {
            // With several matches only the first row is used; no match gives null.
            return rs.next() ? findById(rs.getLong(1), con) : null;
        } catch (JobException e) {
            // A JobException from findById is rethrown as SQLException, kept as its cause.
            throw new SQLException(e.getMessage(), e);
        }
    }
}
