package welroren.user.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A user of an org.
 */
public class UserId extends BusinessObject {

    private Long orgId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
