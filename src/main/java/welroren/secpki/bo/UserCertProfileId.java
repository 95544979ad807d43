package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * The certificate profile with which the user certificates of an e-mail address are made at login, per server.
 */
public class UserCertProfileId extends BusinessObject {

    /**
     * The same e-mail address may map to a different profile on each server.
     */
    private Long serverId;

    private String email;

    /**
     * Null when no profile is set for the address on this server.
     */
    private Long certProfileId;

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getCertProfileId() {
        return certProfileId;
    }

}
