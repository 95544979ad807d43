package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A remote signature provider of an org: its kind (17 signs digital seals) and whether it is
 * active.
 */
public class RemoteSigProv extends BusinessObject {

    private Long orgId;

    private Long kind;

    /**
     * Boxed, so null means unset rather than inactive.
     */
    private Boolean active;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setKind(Long kind) {
        this.kind = kind;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
