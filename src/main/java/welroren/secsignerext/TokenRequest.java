package welroren.secsignerext;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;

/**
 * Asks an OAuth 2.0 token endpoint for an access token in exchange for an authorization code
 * (RFC 6749 4.1.3, with the PKCE code verifier of RFC 7636).
 */
public class TokenRequest {

    private final String tokenUrl;
    private final HttpSettings httpSettings;
    private final String clientSecret;
    private final String clientId;
    private final boolean checkCertificates;

    /**
     * @param clientSecret the client's secret, or null for a public client.
     * @param scope, username, password unused by the authorization-code grant (null).
     */
    public TokenRequest(String tokenUrl, HttpSettings httpSettings, String clientSecret, String clientId,
            String scope, String username, String password, boolean checkCertificates) {
        this.tokenUrl = tokenUrl;
        this.httpSettings = httpSettings;
        this.clientSecret = clientSecret;
        this.clientId = clientId;
        this.checkCertificates = checkCertificates;
    }

    /**
     * code, redirectUri, clientId and codeVerifier must not be null, because URLEncoder rejects
     * null.
     */
    public TokenResponse requestAccessToken(String code, String redirectUri, String codeVerifier)
            throws IOException, ParseException, JsonParseException {
        // Every value is form-encoded as UTF-8, so an '&' or '=' inside a value cannot add fields.
        // The secret goes in the body only when one is set.
        String form = "grant_type=authorization_code&code=" + enc(code) + "&redirect_uri=" + enc(redirectUri)
                + "&client_id=" + enc(clientId) + "&code_verifier=" + enc(codeVerifier)
                + (clientSecret == null ? "" : "&client_secret=" + enc(clientSecret));
        HttpFile response = HttpClient.send(tokenUrl, "POST", Collections.singletonMap("Accept",
                "application/json"), form.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded",
                false, checkCertificates, httpSettings, 0, Integer.MAX_VALUE, null, false);
        // The body is read as UTF-8 whatever charset the reply names.
        JsonObject json = JsonParser.parse(new String(response.getBody(), StandardCharsets.UTF_8));
        String token = json.getString("access_token");
        // A reply without access_token, such as an OAuth error object, ends here with the whole
        // JSON in the message.
        if (token == null) throw new ParseException("The token response has no access_token: " + json, 0);
        return new TokenResponse(token);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
