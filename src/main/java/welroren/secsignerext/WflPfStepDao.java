/*
 * Loads a portfolio's steps by setting only the portfolio id on a new pattern entity and passing
 * it, with the caller's connection, to findByPattern.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfStep;

/**
 * The steps of the workflow portfolios (table WorkflPfStep).
 */
public class WflPfStepDao extends BusinessLogic<WorkflPfStep> {

    /**
     * Neither argument is stored.
     */
    public WflPfStepDao(ServerContext context, RepositoryAccess repository) {
    }

    public List<WorkflPfStep> findByPortfolioId(Long workflPfId, Connection con) throws SQLException {
        WorkflPfStep pattern = new WorkflPfStep();
        pattern.setWorkflPfId(workflPfId);
        return findByPattern(pattern, con);
    }
}
