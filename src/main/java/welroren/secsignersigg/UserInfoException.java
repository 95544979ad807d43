/*
 * Carries a UserInfo error code and maps it to an OAuth error name and an HTTP status through
 * getError and getHttpStatus.
 */
package welroren.secsignersigg;

/**
 * A failed UserInfo request, with its error code: 1 invalid_request (400), 2 invalid_token (401)
 * (RFC 6750).
 */
public class UserInfoException extends Exception {

    private static final long serialVersionUID = 20250301006L;

    private final int code;

    public UserInfoException(String message, int code) {
        this(message, code, null);
    }

    public UserInfoException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getError() {
        // Only code 2 maps to invalid_token and 401; every other value, such as 1 or 7, falls to
        // invalid_request and 400.
        return code == 2 ? "invalid_token" : "invalid_request";
    }

    public int getHttpStatus() {
        return code == 2 ? 401 : 400;
    }
}
