package welroren.secsignersigg;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.secsignerext.*;

/**
 * The tokens of the OpenID Connect provider, in memory: authorization codes (used once), access
 * and refresh tokens, and the RSA key that signs the tokens (made at the start).
 */
public class TokenStore {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static TokenStore instance;

    private final Map<String, AuthorizationCodeData> codes = new ConcurrentHashMap<>();

    private final Map<String, AccessTokenData> accessTokens = new ConcurrentHashMap<>();

    private final Map<String, AccessTokenData> refreshTokens = new ConcurrentHashMap<>();

    private final SigningKey signingKey;

    private TokenStore() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKey = new SigningKey(generator.generateKeyPair());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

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
        return 3600;
    }

    /**
     * @return how long a refresh token lives, in seconds.
     */
    public int getRefreshTokenLifetime() {
        return 86400;
    }

    public SigningKey getSigningKey() {
        return signingKey;
    }

    /**
     * @return the id of the signing key in the JWKS.
     */
    public String getKeyId() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signingKey.getPublicKey().getEncoded()).substring(0, 16);
    }

    /**
     * Issues an authorization code for the finished log-in of the session.
     */
    String createAuthorizationCode(OidcSession session) {
        String code = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(18));
        AccessTokenData data = new AccessTokenData(session.getSecSignId(), session.getOidcClient().getClientId(), null, session.getNonce(),
                null, session.getOidcClient(), Boolean.FALSE, session.getCodeChallenge());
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
        AuthorizationCodeData data = codes.remove(code);
        if (data == null || data.getExpiresAt() < System.currentTimeMillis()) throw new OidcException("The authorization code is unknown or expired.", 9);
        if (!data.redirectUri.equals(redirectUri)) throw new OidcException("The redirect URI is not the one of the authorization request.", 9);
        data.getAccessTokenData().authorizationCodeData = data;
        return data;
    }

    public AccessTokenData getByAccessToken(String accessToken) throws OidcException {
        AccessTokenData data = accessTokens.get(accessToken);
        if (data == null) throw new OidcException("The access token is unknown.", 9);
        return data;
    }

    public AccessTokenData getByRefreshToken(String refreshToken) throws OidcException {
        AccessTokenData data = refreshTokens.get(refreshToken);
        if (data == null) throw new OidcException("The refresh token is unknown.", 9);
        return data;
    }

    /**
     * Keeps the tokens (the refresh token may be null).
     */
    public void store(AccessTokenData data, String accessToken, String refreshToken) {
        accessTokens.put(accessToken, data);
        if (refreshToken != null) refreshTokens.put(refreshToken, data);
    }

    /**
     * Forgets the tokens (each may be null).
     */
    public void remove(AccessTokenData data, String accessToken, String refreshToken) {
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
        if (orgId == null) throw new OidcException("No org for the OpenID Connect provider", 6);
        return MailSender.getInstance().getConfig().getPortalUrl() + "/oidc/" + orgId + "/" + endpoint.path;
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
    }
}
