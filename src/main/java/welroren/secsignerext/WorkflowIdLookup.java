package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the workflow ids of an org: the org itself and its tenants, whose workflows follow its
 * config.
 */
public final class WorkflowIdLookup {

    private WorkflowIdLookup() {
    }

    /**
     * @return the id of the org and those of its tenants, from the main database.
     */
    public static List<Long> listWorkflowIds(Long orgId) {
        ConnectionPool db = ServerContext.getInstance().getDatabase("main");
        List<Long> ids = new ArrayList<>();
        try {
            Connection con = db.getConnection();
            // Matches the org itself and its direct children only, ordered by ascending id; a null
            // orgId throws NullPointerException when setLong unboxes it.
            try (PreparedStatement stmt = con.prepareStatement("SELECT id FROM Org WHERE id = ? OR parentId = ? ORDER BY id")) {
                stmt.setLong(1, orgId);
                stmt.setLong(2, orgId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) ids.add(rs.getLong(1));
                }
            } finally {
                // The connection goes back to the pool even when the query fails.
                db.release(con);
            }
        } catch (SQLException e) {
            // SQL errors leave as the unchecked ConfigRuntimeException, so callers never get an
            // SQLException from here.
            throw new ConfigRuntimeException("Cannot list the workflow ids of org " + orgId + ": " + e.getMessage(), e);
        }
        return ids;
    }
}
