package welroren.user.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The ID profile settings of an org.
 */
public class IdProfileConf extends BusinessObject {

    /**
     * The org whose settings these are.
     */
    private Long orgId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
