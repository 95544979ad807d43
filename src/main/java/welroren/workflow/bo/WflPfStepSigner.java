package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A signer of a step of a workflow portfolio.
 */
public class WflPfStepSigner extends BusinessObject {

    private Long workflPfId;

    private Long workflPfStepId;

    private String displayName;

    private Integer userTypeId;

    private String emailAddress;

    /**
     * Set when the signer stands for a person who is named later.
     */
    private Boolean placeholder;

    public void setWorkflPfId(Long workflPfId) {
        this.workflPfId = workflPfId;
    }

    public void setWorkflPfStepId(Long workflPfStepId) {
        this.workflPfStepId = workflPfStepId;
    }

    /**
     * displayName, userTypeId and emailAddress have only getters in this class.
     */
    public String getDisplayName() {
        return displayName;
    }

    public Integer getUserTypeId() {
        return userTypeId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isPlaceholder() {
        // A null placeholder counts as false, so only an explicit true marks a placeholder signer.
        return Boolean.TRUE.equals(placeholder);
    }
}
