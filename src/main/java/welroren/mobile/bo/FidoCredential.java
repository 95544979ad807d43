package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A FIDO credential (passkey or security key) that a user has registered.
 */
public class FidoCredential extends BusinessObject {

    /**
     * Read-only in this class: it has a getter but no setter.
     */
    private Long userId;

    /**
     * The key identifier of the authenticator's attestation certificate, or null.
     */
    private String attestationKeyId;

    public Long getUserId() {
        return userId;
    }

    public String getAttestationKeyId() {
        return attestationKeyId;
    }
}
