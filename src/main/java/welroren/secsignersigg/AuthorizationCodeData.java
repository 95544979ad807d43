package welroren.secsignersigg;

/**
 * An authorization code: the access token data that it is redeemed for, the redirect URI that it
 * was issued to and when the tokens issued for it expire.
 */
public class AuthorizationCodeData {

    private final AccessTokenData accessTokenData;

    final String redirectUri;

    private final long expiresAt;

    /**
     * All fields are final, so the code's data cannot change after it is created.
     */
    AuthorizationCodeData(AccessTokenData accessTokenData, String redirectUri, long expiresAt) {
        this.accessTokenData = accessTokenData;
        this.redirectUri = redirectUri;
        this.expiresAt = expiresAt;
    }

    public AccessTokenData getAccessTokenData() {
        return accessTokenData;
    }

    /**
     * @return when the code's tokens expire, in milliseconds since 1970.
     */
    public long getExpiresAt() {
        return expiresAt;
    }
}
