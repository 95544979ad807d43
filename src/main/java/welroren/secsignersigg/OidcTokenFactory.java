package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.mobile.bo.OidcClient;
import welroren.secsignerext.*;

/**
 * Makes the access tokens and the claims of the OpenID Connect provider.
 */
public class OidcTokenFactory {

    /**
     * @param idToken the further claims (a JSON object), or null.
     * @return a new access token: for a client that gets a JWT ({@code returnJwt}) a JWS (RS256,
     * signed with the key of the JWKS) of the claims {@code iss}, {@code sub} (the SecSign ID),
     * {@code aud} (the client id), {@code iat}, {@code exp}, {@code nonce} (when given) and the
     * further claims; else 32 random bytes, URL-safe Base64.
     * @throws OidcException (server_error) without an org or when the token cannot be signed.
     */
    public static String createAccessToken(String secSignId, Long orgId, Boolean returnJwt, String externalGuid, long expiresAtMillis,
            OidcClient client, String nonce, String idToken, Connection con) throws OidcException {
        // Any value but Boolean.TRUE, null included, gives an opaque token. The claims, the
        // signing key and the other arguments are then not used.
        if (!Boolean.TRUE.equals(returnJwt)) return Base64Util.encodeUrlSafe(TokenStore.randomBytes(32));
        TokenStore store = TokenStore.getInstance();
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "RS256");
        header.put("typ", "JWT");
        header.put("kid", store.getKeyId());
        Map<String, Object> claims = new LinkedHashMap<>();
        // The issuer is derived from the org, so each org's tokens name their own issuer.
        claims.put("iss", TokenStore.getTokenEndpointUrl(orgId));
        claims.put("sub", secSignId);
        claims.put("aud", client.getClientId());
        // iat and exp are whole seconds, with the fraction dropped. For example, expiresAtMillis
        // 1700000000999 gives exp 1700000000.
        claims.put("iat", System.currentTimeMillis() / 1000);
        claims.put("exp", expiresAtMillis / 1000);
        if (nonce != null) claims.put("nonce", nonce);
        // putIfAbsent keeps the claims set above. A further claim named iss, sub, aud, iat, exp or
        // nonce is dropped, and new further claims come after them in the JSON.
        if (idToken != null) JsonObject.parse(idToken).toMap().forEach(claims::putIfAbsent);
        // This is the JWS signing input. Base64url output is ASCII only, so its US_ASCII bytes
        // below match its characters one to one.
        String signed = base64(JsonUtil.toJson(header)) + "." + base64(JsonUtil.toJson(claims));
        try {
            return signed + "." + Base64Util.encodeUrlSafe(store.getSigningKey().sign(signed.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            // Code 6 maps to server_error in OidcException.
            throw new OidcException("Could not sign the access token of client " + client.getClientId(), 6, e);
        }
    }

    private static String base64(String json) {
        return Base64Util.encodeUrlSafe(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the claims of the SecSign ID for the client: its subject ({@code sub}).
     */
    public static Claim[] getClaims(OidcClient client, String secSignId, String realm, Connection con) throws ProcessingException, BadRequestException {
        // Only the subject claim is returned. realm and con are not read.
        if (secSignId == null) throw new ProcessingException("No SecSign ID for the claims of client " + client.getClientId());
        return new Claim[] {new Claim("sub", secSignId)};
    }
}
