/*
 * Serves the workflow action options for the request: list hands the filter to find, and count
 * calls the inherited count with the connection field and turns its SQLException into a
 * DbException.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflActionOption;

/**
 * The options of the workflow actions, on the request's connection.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WflActionOptionDao extends BusinessLogic<WflActionOption> {

    public List<WflActionOption> list(WflActionOption filter) throws DbException {
        return find(filter);
    }

    public long count(WflActionOption filter) throws DbException {
        try {
            return count(filter, connection);
        } catch (SQLException e) {
            // The message names the table and the SQL error, and the SQLException is kept as the
            // cause.
            throw new DbException("Cannot count " + getTableName() + ": " + e.getMessage(), e);
        }
    }
}
