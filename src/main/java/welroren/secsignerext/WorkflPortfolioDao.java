/*
 * Workflow portfolio access that adds only a constructor, which keeps neither of its arguments.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The workflow portfolios (table WorkflPortfolio).
 */
public class WorkflPortfolioDao extends BusinessLogic<WorkflPortfolio> {

    public WorkflPortfolioDao(ServerContext context, RepositoryAccess repository) {
    }
}
