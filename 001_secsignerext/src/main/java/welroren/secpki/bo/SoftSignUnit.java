package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A soft sign unit (software key) of an org.
 */
public class SoftSignUnit extends BusinessObject {

    private Long orgId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
