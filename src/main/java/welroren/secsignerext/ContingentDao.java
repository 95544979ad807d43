/*
 * Reads, over a connection the caller owns and closes, the user ids that table ContingentUser
 * lists for one org.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The users of the contingents of the orgs (table ContingentUser).
 */
public class ContingentDao {

    /**
     * Gives an empty list when the org has no rows; a null orgId throws when setLong unboxes it.
     */
    public List<Long> findContingentUserIds(Long orgId, Connection con) throws SQLException {
        List<Long> ids = new ArrayList<>();
        try (var stmt = con.prepareStatement("SELECT userIdId FROM ContingentUser WHERE orgId = ?")) {
            stmt.setLong(1, orgId);
            // A NULL userIdId comes back as 0, since getLong maps SQL NULL to 0.
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) ids.add(rs.getLong(1));
            }
        }
        return ids;
    }
}
