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

    /**
     * Fixed at construction, unlike the authorization fields, which startAuthorization sets and
     * may set again.
     */
    private final Long orgId;

    private String loginSecSignId;

    public OidcSession(String secSignId, Long orgId) {
        super(secSignId);
        this.orgId = orgId;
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

    /**
     * Starts the SecSign ID log-in of the session: the authentication session of the SecSign ID,
     * which the user accepts or denies on his mobile app.
     */
    void startAuthSession(String secSignId) {
        // Kept apart from the SecSign ID the session was opened for, so getSecSignId can choose
        // between the two.
        loginSecSignId = secSignId;
        // Call only after startAuthorization. The client id goes into the description of the
        // authentication session, and oidcClient is null before then.
        authSessionInfo = AuthSessionInfo.start(secSignId, "OpenID Connect " + oidcClient.getClientId());
    }

    /**
     * @return the SecSign ID whose log-in the user accepted, else the one that the session was opened for.
     */
    @Override
    public String getSecSignId() {
        // Until an authentication session exists and reaches state 3, this returns the SecSign ID
        // given to the constructor, even after startAuthSession.
        return authSessionInfo != null && authSessionInfo.getState() == 3 ? loginSecSignId : super.getSecSignId();
    }

    /**
     * @return the org of the provider that the session logs in to.
     */
    public Long getOrgId() {
        return orgId;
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
