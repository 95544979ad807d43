package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowManager;

/**
 * The workflows (templates) of the orgs and their managers.
 */
public interface WorkflowService {

    /**
     * Makes the managers of the workflow and the given ones the managers of the portfolio.
     */
    void copyWorkflowManagers(Long workflowId, Long workflowPfId, List<WorkflowManager> workflowManagers) throws SQLException, ServiceException;

    /**
     * @throws ServiceException 400 without an id, 403 for a workflow of another org.
     */
    Workflow getWorkflow(Long workflowId, Long orgId) throws SQLException, ServiceException;

    /**
     * Unlike getWorkflow, this does no organization check. A null set fails with a
     * NullPointerException, not a ServiceException.
     */
    List<Workflow> getWorkflows(Set<Long> workflowIds) throws ServiceException;
}
