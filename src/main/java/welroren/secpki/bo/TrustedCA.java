package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A certification authority that the server trusts.
 */
public class TrustedCA extends BusinessObject {

    private Long trustedCaId;

    /**
     * The name under which the CA is shown; only setName sets it.
     */
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
