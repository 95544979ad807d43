package welroren.secsignersigg;

import welroren.mobile.bo.OidcClient;

/**
 * The session of an OpenID Connect log-in: the authorization request of the client, until the
 * user's SecSign ID authentication ends.
 */
public class OidcSession extends BaseSession {

    private OidcClient oidcClient;

    private String state;

    private String nonce;

    private String codeChallenge;

    private String loginHint;

    public OidcSession(String secSignId) {
        super(secSignId);
    }

    /**
     * Keeps the client's authorization request.
     */
    public void startAuthorization(String loginHint, String nonce, String codeChallenge, OidcClient client, String state) {
        this.loginHint = loginHint;
        this.nonce = nonce;
        this.codeChallenge = codeChallenge;
        this.oidcClient = client;
        this.state = state;
    }

    public OidcClient getOidcClient() {
        return oidcClient;
    }

    public String getState() {
        return state;
    }

    public String getNonce() {
        return nonce;
    }

    public String getCodeChallenge() {
        return codeChallenge;
    }
}
