package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An option of a workflow action: the action type that a signer of the action performs, with its
 * access and signature approval types.
 */
public class WflActionOption extends BusinessObject {

    private Long workflowActionId;

    private Long actionTypeId;

    private Long accessTypeId;

    private Long sigApprovalTypeId;

    /**
     * Orders the options of an action; the default option has the highest value.
     */
    private Integer dfltAlternative;

    public void setWorkflowActionId(Long workflowActionId) {
        this.workflowActionId = workflowActionId;
    }

    public Long getActionTypeId() {
        return actionTypeId;
    }

    /**
     * @return the action type id as a number of the action type tables.
     */
    public Integer getActionId() {
        // Narrows the Long to int. A value above Integer.MAX_VALUE wraps, e.g. 2147483648 becomes
        // -2147483648. Null stays null.
        return actionTypeId == null ? null : actionTypeId.intValue();
    }

    public Long getAccessTypeId() {
        return accessTypeId;
    }

    public Long getSigApprovalTypeId() {
        return sigApprovalTypeId;
    }
}
