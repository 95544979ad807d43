package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A client (relying party) of the OpenID Connect provider: its id, secret (null for none), the one
 * redirect URI that it may use, and whether it must use PKCE.
 */
public class OidcClient extends BusinessObject {

    private String clientId;

    private String clientSecret;

    /**
     * Only one URI is kept, so a request must use exactly this one.
     */
    private String redirectUri;

    private Boolean pkceRequired;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public boolean isPkceRequired() {
        // A null flag counts as false, so PKCE is then not required.
        return Boolean.TRUE.equals(pkceRequired);
    }
}
