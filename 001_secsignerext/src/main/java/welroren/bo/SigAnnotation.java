package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A signature annotation of an org.
 */
public class SigAnnotation extends BusinessObject {

    private Long orgId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
