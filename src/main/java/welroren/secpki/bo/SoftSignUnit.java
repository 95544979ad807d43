package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A soft sign unit (software key) of an org, of one of its users (userId) or of the server itself
 * (no user, e.g. the root that issues the users' soft keys). Its key and certificate are kept in a
 * PKCS#12 store (keyStore) under the PIN that the unit was registered with; a unit whose key is
 * held by an outside CA (D-Trust CSM) has only its certificate.
 */
public class SoftSignUnit extends BusinessObject {

    private Long orgId;

    /**
     * Null for a unit of the server itself.
     */
    private Long userId;

    private Long certProfileId;

    private String email;

    private String keyName;

    /**
     * The certificate (DER).
     */
    private byte[] certificate;

    private byte[] keyStore;

    private Boolean active;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setCertProfileId(Long certProfileId) {
        this.certProfileId = certProfileId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * Returns the stored array itself, not a copy, so a change to it changes the unit.
     */
    public byte[] getCertificate() {
        return certificate;
    }

    /**
     * Keeps the given array itself; a later change by the caller shows here.
     */
    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    /**
     * The stored array itself, as with the certificate. Null for a unit whose key an outside CA
     * holds.
     */
    public byte[] getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(byte[] keyStore) {
        this.keyStore = keyStore;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
