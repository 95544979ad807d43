package welroren.workflow.bo;

import welroren.secsignerext.PersistentObject;

/**
 * An entry of the history of a workflow portfolio: an action (3 the portfolio finished) and when.
 */
public class WorkflPortfolioHistory extends PersistentObject {

    private Long workflPfId;

    private Long actionType;

    public void setWorkflPfId(Long workflPfId) {
        this.workflPfId = workflPfId;
    }

    public Long getActionType() {
        // Compare with 3L or longValue(). A Long never equals the Integer 3.
        return actionType;
    }
}
