/*
 * Reads a portfolio's history rows: findByPortfolioId sets only the portfolio id on a new pattern
 * entity and hands it, with the caller's connection, to findByPattern.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPortfolioHistory;

/**
 * The history of the workflow portfolios (table WorkflPortfolioHistory).
 */
public class WorkflPortfolioHistoryDao extends BusinessLogic<WorkflPortfolioHistory> {

    /**
     * Neither argument is stored.
     */
    public WorkflPortfolioHistoryDao(ServerContext context, RepositoryAccess repository) {
    }

    public List<WorkflPortfolioHistory> findByPortfolioId(Long workflPfId, Connection con) throws SQLException {
        WorkflPortfolioHistory pattern = new WorkflPortfolioHistory();
        pattern.setWorkflPfId(workflPfId);
        return findByPattern(pattern, con);
    }
}
