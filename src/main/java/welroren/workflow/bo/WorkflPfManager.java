package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A user who manages a workflow portfolio.
 */
public class WorkflPfManager extends BusinessObject {

    private Long workflPfId;

    /**
     * One manager per object. A portfolio with several managers has several objects.
     */
    private Long userIdId;

    public void setWorkflPfId(Long workflPfId) {
        this.workflPfId = workflPfId;
    }
}
