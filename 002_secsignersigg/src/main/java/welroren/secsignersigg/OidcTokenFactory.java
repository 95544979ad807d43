package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.OidcClient;

/**
 * Makes the access tokens and the claims of the OpenID Connect provider.
 */
public class OidcTokenFactory {

    /**
     * @return a new access token: 32 random bytes, URL-safe Base64.
     */
    public static String createAccessToken(String secSignId, Long orgId, Boolean returnJwt, String externalGuid, long expiresAtMillis,
            OidcClient client, String nonce, String idToken, Connection con) {
        return Base64Util.encodeUrlSafe(TokenStore.randomBytes(32));
    }

    /**
     * @return the claims of the SecSign ID for the client: its subject ({@code sub}).
     */
    public static Claim[] getClaims(OidcClient client, String secSignId, String realm, Connection con) throws ProcessingException, BadRequestException {
        if (secSignId == null) throw new ProcessingException("No SecSign ID for the claims of client " + client.getClientId());
        return new Claim[] {new Claim("sub", secSignId)};
    }
}
