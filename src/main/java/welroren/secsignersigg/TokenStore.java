package welroren.secsignersigg;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.secsignerext.*;

/**
 * The tokens of the OpenID Connect provider, in memory: authorization codes (used once), access
 * and refresh tokens, and the RSA key that signs the tokens (made at the start).
 */
public class TokenStore {

    /**
     * One SecureRandom serves every caller, since SecureRandom may be used by several threads at
     * once.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private static TokenStore instance;

    /**
     * Concurrent maps, because request threads issue and check tokens at the same time. An expired
     * entry is refused on lookup but stays until it is redeemed or removed.
     */
    private final Map<String, AuthorizationCodeData> codes = new ConcurrentHashMap<>();

    private final Map<String, Issued> accessTokens = new ConcurrentHashMap<>();

    private final Map<String, Issued> refreshTokens = new ConcurrentHashMap<>();

    private final SigningKey signingKey;

    /**
     * A new key pair is generated each time a store is created, so tokens signed with an earlier
     * key do not verify against it.
     */
    private TokenStore() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKey = new SigningKey(generator.generateKeyPair());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls create one store, and therefore one signing key.
     */
    public static synchronized TokenStore getInstance() {
        if (instance == null) instance = new TokenStore();
        return instance;
    }

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * @return how long an access token lives, in seconds.
     */
    public int getAccessTokenLifetime() {
        // One hour; authorization codes expire after this lifetime too.
        return 3600;
    }

    /**
     * @return how long a refresh token lives, in seconds.
     */
    public int getRefreshTokenLifetime() {
        // 24 hours.
        return 86400;
    }

    public SigningKey getSigningKey() {
        return signingKey;
    }

    /**
     * @return the id of the signing key in the JWKS: the SHA-256 of the whole public key, URL-safe Base64.
     */
    public String getKeyId() {
        // A new digest per call, because a MessageDigest keeps state between calls. The id depends
        // only on the public key, so it stays the same for this store.
        Sha256Digest sha256 = new Sha256Digest();
        sha256.update(signingKey.getPublicKey().getEncoded());
        return Base64Util.encodeUrlSafe(sha256.digest());
    }

    /**
     * Issues an authorization code for the finished log-in of the session.
     */
    String createAuthorizationCode(OidcSession session) {
        // 18 random bytes encode to exactly 24 Base64 characters, so there is no padding to drop.
        String code = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(18));
        AccessTokenData data = new AccessTokenData(session.getSecSignId(), session.getOidcClient().getClientId(), null, session.getNonce(),
                null, session.getOidcClient(), Boolean.TRUE, session.getCodeChallenge());
        // The client's redirect URI is recorded now so that it can be matched when the code is
        // redeemed.
        codes.put(code, new AuthorizationCodeData(data, session.getOidcClient().getRedirectUri(),
                System.currentTimeMillis() + getAccessTokenLifetime() * 1000L));
        return code;
    }

    /**
     * Redeems an authorization code, once.
     *
     * @throws OidcException (invalid_grant) for an unknown or expired code or another redirect URI.
     */
    public AuthorizationCodeData redeemAuthorizationCode(String code, String redirectUri) throws OidcException {
        // Removed before it is checked, so a code is used at most once, even when the check then
        // fails or two requests race for it.
        AuthorizationCodeData data = codes.remove(code);
        if (data == null || data.getExpiresAt() < System.currentTimeMillis()) throw new OidcException("The authorization code is unknown or expired.", 9);
        // A null redirectUri fails this check.
        if (!data.redirectUri.equals(redirectUri)) throw new OidcException("The redirect URI is not the one of the authorization request.", 9);
        return data;
    }

    /**
     * @throws OidcException (invalid_grant) for an unknown or expired token.
     */
    public AccessTokenData getByAccessToken(String accessToken) throws OidcException {
        return get(accessTokens, accessToken, "access");
    }

    public AccessTokenData getByRefreshToken(String refreshToken) throws OidcException {
        return get(refreshTokens, refreshToken, "refresh");
    }

    private static AccessTokenData get(Map<String, Issued> tokens, String token, String kind) throws OidcException {
        Issued issued = tokens.get(token);
        if (issued == null || issued.expiresAt < System.currentTimeMillis()) throw new OidcException("The " + kind + " token is unknown or expired.", 9);
        return issued.data;
    }

    /**
     * Keeps the tokens (the refresh token may be null): the access token until its expiry
     * (milliseconds since 1970), the refresh token for the refresh-token lifetime.
     */
    public void store(AccessTokenData data, String accessToken, String refreshToken, long expiresAtMillis) {
        accessTokens.put(accessToken, new Issued(data, expiresAtMillis));
        // The refresh token's expiry counts from now (86400 × 1000 ms later), not from the access
        // token's expiry.
        if (refreshToken != null) refreshTokens.put(refreshToken, new Issued(data, System.currentTimeMillis() + getRefreshTokenLifetime() * 1000L));
    }

    /**
     * Forgets the tokens (each may be null).
     */
    public void remove(AccessTokenData data, String accessToken, String refreshToken) {
        // Each map is cleared on its own, so either token can be forgotten without the other.
        if (accessToken != null) accessTokens.remove(accessToken);
        if (refreshToken != null) refreshTokens.remove(refreshToken);
    }

    /**
     * @return the URL of the endpoint of the org's provider.
     * @throws OidcException without an org.
     */
    public static String getTokenEndpointUrl(Long orgId) throws OidcException {
        return url(orgId, OidcEndpoint.TOKEN);
    }

    public static String getAuthorizationEndpointUrl(Long orgId) throws OidcException {
        return url(orgId, OidcEndpoint.AUTHORIZE);
    }

    public static String getUserInfoEndpointUrl(Long orgId) throws OidcException {
        return url(orgId, OidcEndpoint.USERINFO);
    }

    public static String getEndSessionEndpointUrl(Long orgId) throws OidcException {
        return url(orgId, OidcEndpoint.END_SESSION);
    }

    public static String getJwksUrl(Long orgId) throws OidcException {
        return url(orgId, OidcEndpoint.JWKS);
    }

    private static String url(Long orgId, OidcEndpoint endpoint) throws OidcException {
        // Checked first so that no URL is built with "null" as the org id.
        if (orgId == null) throw new OidcException("No org for the OpenID Connect provider", 6);
        // The form is portal URL + "/oidc/" + org id + "/" + endpoint path; org 7 gives
        // ".../oidc/7/" followed by the path.
        return MailSender.getInstance().getConfig().getPortalUrl() + "/oidc/" + orgId + "/" + endpoint.path;
    }

    /**
     * The data of a token and when it expires.
     */
    private record Issued(AccessTokenData data, long expiresAt) {
    }

    /**
     * The RSA key pair that signs the tokens.
     */
    public static class SigningKey {

        private final KeyPair keyPair;

        SigningKey(KeyPair keyPair) {
            this.keyPair = keyPair;
        }

        public PublicKey getPublicKey() {
            return keyPair.getPublic();
        }

        /**
         * @return the RS256 signature (SHA-256 with RSA) of the data.
         */
        byte[] sign(byte[] data) throws GeneralSecurityException {
            // A new Signature per call, because a Signature keeps state between init, update and
            // sign.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data);
            return signature.sign();
        }
    }
}
