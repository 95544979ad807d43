package welroren.secsignersigg;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A failed OAuth 2.0 / OpenID Connect request, with its error code (the OAuth error names in the
 * order of RFC 6749) and, where the client gets it by a redirect, the client's redirect URI.
 */
public class OidcException extends Exception {

    private static final long serialVersionUID = 20250301005L;

    /**
     * Indexed by the code. Entry 0 is also the fallback for every code outside 1 to 9, so 0, a
     * negative code and 10 or more all give server_error. Code 6 gives server_error through its
     * own entry.
     */
    private static final String[] ERRORS = {"server_error", "invalid_request", "unauthorized_client", "access_denied",
            "unsupported_response_type", "invalid_scope", "server_error", "temporarily_unavailable", "invalid_client", "invalid_grant"};

    private final int code;

    private final String redirectUri;

    private final String state;

    public OidcException(String message, int code) {
        this(message, code, null, null, null);
    }

    public OidcException(String message, int code, Throwable cause) {
        this(message, code, null, null, cause);
    }

    public OidcException(String message, int code, String redirectUri, String state) {
        this(message, code, redirectUri, state, null);
    }

    public OidcException(String message, int code, String redirectUri, String state, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.redirectUri = redirectUri;
        this.state = state;
    }

    /**
     * @return the OAuth error name of the code.
     */
    public String getError() {
        // For example, code 3 gives access_denied, code 9 gives invalid_grant and code 12 gives
        // server_error.
        return code > 0 && code < ERRORS.length ? ERRORS[code] : ERRORS[0];
    }

    public boolean hasRedirect() {
        return redirectUri != null;
    }

    /**
     * @return the redirect URI with the error and the state.
     */
    public String getRedirectUrl() {
        // Call only when hasRedirect is true, since a null redirect URI throws here. The state is
        // URL-encoded but the error name is not, because every name in ERRORS has only letters and
        // underscores. For example, "cb?x=1" with code 3 and no state gives
        // "cb?x=1&error=access_denied".
        return redirectUri + (redirectUri.contains("?") ? "&" : "?") + "error=" + getError()
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
    }
}
