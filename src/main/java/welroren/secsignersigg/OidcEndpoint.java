package welroren.secsignersigg;

/**
 * The endpoints of the OpenID Connect provider, by the last segment of their path
 * {@code /oidc/<org id>/<name>}, and the log-in page that {@code authorize} redirects the browser to.
 */
public enum OidcEndpoint {
    AUTHORIZE("authorize"), AUTHORIZE_DONE("authorizedone"), AUTHORIZE_CANCEL("authorizecancel"), TOKEN("token"),
    /**
     * DISCOVERY's path contains a slash, so of() must be given everything after /oidc/<org id>/,
     * not just the last segment.
     */
    USERINFO("userinfo"), DISCOVERY(".well-known/openid-configuration"), JWKS("jwks"), INTROSPECTION("introspect"),
    /**
     * Unlike the others, LOGIN's path is absolute. So of() matches it only when given the whole
     * path, never a segment after /oidc/<org id>/.
     */
    END_SESSION("endsession"), LOGIN("/rest/login/v1/OIDC");

    final String path;

    OidcEndpoint(String path) {
        this.path = path;
    }

    /**
     * @return the endpoint of the path (after {@code /oidc/<org id>/}, or the whole path of the log-in page), or null.
     */
    static OidcEndpoint of(String path) {
        // Linear search in declaration order. Paths must stay unique, or the first constant with
        // that path wins. An unknown path gives null.
        for (OidcEndpoint endpoint : values()) {
            if (endpoint.path.equals(path)) return endpoint;
        }
        return null;
    }

    boolean isAuthorizeEndpoint() {
        return this == AUTHORIZE;
    }

    boolean isAuthorizeDoneEndpoint() {
        return this == AUTHORIZE_DONE;
    }

    boolean isAuthorizeCancelEndpoint() {
        return this == AUTHORIZE_CANCEL;
    }

    boolean isTokenEndpoint() {
        return this == TOKEN;
    }

    boolean isUserInfoEndpoint() {
        return this == USERINFO;
    }

    boolean isDiscoveryEndpoint() {
        return this == DISCOVERY;
    }

    boolean isJwksEndpoint() {
        return this == JWKS;
    }

    boolean isIntrospectionEndpoint() {
        return this == INTROSPECTION;
    }

    boolean isEndSessionEndpoint() {
        return this == END_SESSION;
    }

    boolean isLoginEndpoint() {
        return this == LOGIN;
    }
}
