package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The Stripe payment settings of an org (configuration data only).
 */
public class StripeConfig extends BusinessObject {

    /**
     * The org that these payment settings belong to.
     */
    private Long orgId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
