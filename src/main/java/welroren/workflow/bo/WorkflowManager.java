package welroren.workflow.bo;

import java.util.Objects;

import welroren.secsignerext.BusinessObject;

/**
 * A user who manages the portfolios of a workflow; one user is one manager.
 */
public class WorkflowManager extends BusinessObject {

    private Long workflowId;

    private Long userIdId;

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    /**
     * Equality and hash rest on userIdId alone, so managers of one user on different workflows
     * compare equal and collapse in a set.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof WorkflowManager && Objects.equals(userIdId, ((WorkflowManager) other).userIdId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userIdId);
    }
}
