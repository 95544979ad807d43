package welroren.secsignersigg;

import welroren.mobile.bo.OidcClient;

/**
 * What an access token stands for: the SecSign ID (for the client credentials grant the client
 * id), the client, and the data of the authorization request that it was issued for.
 */
public class AccessTokenData {

    private final String secSignId;

    private final String clientId;

    private final String externalGuid;

    private final String nonce;

    private final String originalAuthorizationEndpointRequest;

    private final OidcClient oidcClient;

    /**
     * Boxed, so null is possible as well as true and false.
     */
    private final Boolean returnJwt;

    private final String codeChallenge;

    /**
     * Not final and not set by the constructor, so it starts as null.
     */
    private String ldapConfigUuid;

    /**
     * Every value is stored as given, with no null checks.
     */
    public AccessTokenData(String secSignId, String clientId, String externalGuid, String nonce, String originalAuthorizationEndpointRequest,
            OidcClient oidcClient, Boolean returnJwt, String codeChallenge) {
        this.secSignId = secSignId;
        this.clientId = clientId;
        this.externalGuid = externalGuid;
        this.nonce = nonce;
        this.originalAuthorizationEndpointRequest = originalAuthorizationEndpointRequest;
        this.oidcClient = oidcClient;
        this.returnJwt = returnJwt;
        this.codeChallenge = codeChallenge;
    }

    public String getSecSignId() {
        return secSignId;
    }

    public OidcClient getOidcClient() {
        return oidcClient;
    }

    public String getExternalGuid() {
        return externalGuid;
    }

    public String getNonce() {
        return nonce;
    }

    public Boolean getReturnJwt() {
        return returnJwt;
    }

    public String getCodeChallenge() {
        return codeChallenge;
    }

    /**
     * @return the LDAP configuration that the user logged in with, or null.
     */
    public String getLdapConfigUuid() {
        return ldapConfigUuid;
    }
}
