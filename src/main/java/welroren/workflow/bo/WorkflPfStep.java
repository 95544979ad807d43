package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A step of a workflow portfolio: its signers perform the options of its action list.
 */
public class WorkflPfStep extends BusinessObject {

    private Long workflPfId;

    private Long actionListId;

    private Boolean processed;

    private Date lastModified;

    public void setWorkflPfId(Long workflPfId) {
        this.workflPfId = workflPfId;
    }

    /**
     * The action list whose options the signers of this step perform.
     */
    public Long getActionListId() {
        return actionListId;
    }

    public boolean isProcessed() {
        // A null processed counts as not processed.
        return Boolean.TRUE.equals(processed);
    }

    public Date getLastModified() {
        return lastModified;
    }
}
