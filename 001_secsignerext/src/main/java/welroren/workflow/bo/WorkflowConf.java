package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The workflow configuration of an organization: here, where the signer search looks.
 */
public class WorkflowConf extends BusinessObject {

    private Boolean tenantSearchEnabled;

    private Boolean contingentSearchEnabled;

    private Boolean addressbookSearchEnabled;

    public boolean isTenantSearchEnabled() {
        return Boolean.TRUE.equals(tenantSearchEnabled);
    }

    public boolean isContingentSearchEnabled() {
        return Boolean.TRUE.equals(contingentSearchEnabled);
    }

    public boolean isAddressbookSearchEnabled() {
        return Boolean.TRUE.equals(addressbookSearchEnabled);
    }
}
