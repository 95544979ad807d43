package welroren.secsignerext;

/**
 * The answer of an OAuth token endpoint.
 */
public class TokenResponse {

    private final String accessToken;

    /**
     * Only the access token is kept; other fields of the reply are not.
     */
    public TokenResponse(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
