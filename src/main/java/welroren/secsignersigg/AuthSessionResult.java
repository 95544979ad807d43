/*
 * Pairs a started authentication session with an error message. hasError is true exactly when a
 * message was given, whatever the session holds, so callers check it before reading the session.
 */
package welroren.secsignersigg;

/**
 * The outcome of starting an authentication session: the session, or the error.
 */
public class AuthSessionResult {

    private final AuthSessionInfo authSessionInfo;

    private final String errorMessage;

    public AuthSessionResult(AuthSessionInfo authSessionInfo, String errorMessage) {
        this.authSessionInfo = authSessionInfo;
        this.errorMessage = errorMessage;
    }

    public boolean hasError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public AuthSessionInfo getAuthSessionInfo() {
        return authSessionInfo;
    }
}
