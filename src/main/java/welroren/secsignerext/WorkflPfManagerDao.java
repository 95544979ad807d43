package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfManager;

/**
 * The managers of the workflow portfolios (table WorkflPfManager).
 */
public class WorkflPfManagerDao extends BusinessLogic<WorkflPfManager> {
}
