package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A workflow (template) of an org.
 */
public class Workflow extends BusinessObject {

    private Long orgId;

    /**
     * The org that owns this workflow template.
     */
    public Long getOrgId() {
        return orgId;
    }
}
