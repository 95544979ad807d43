/*
 * Holds a server's certificate service manager settings: whether it is active, the sign unit, the
 * service URL, a policy id, and a secret and PIN. Server id and active state are set here; the
 * sign unit, URL, policy, secret and PIN can only be read.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A certificate service manager (D-Trust CSM) of a server: where and how certificates are asked for.
 */
public class CertServiceMgr extends BusinessObject {

    private Long serverId;

    /**
     * Write-only in this class; no getter reports the active state.
     */
    private Boolean active;

    private Long signUnitId;

    private String url;

    private String policyId;

    /**
     * The secret and PIN have getters but no setters here, so they come only from whatever fills
     * the fields.
     */
    private String secret;

    private String pin;

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Long getSignUnitId() {
        return signUnitId;
    }

    public String getUrl() {
        return url;
    }

    public String getPolicyId() {
        return policyId;
    }

    public String getSecret() {
        return secret;
    }

    public String getPin() {
        return pin;
    }

}
