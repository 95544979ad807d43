package welroren.secsignersigg;

/**
 * A request that is refused, with the HTTP status to answer.
 */
public class BadRequestException extends Exception {

    private static final long serialVersionUID = 20250301002L;

    private final int errorCode;

    /**
     * A refused request (status 400).
     */
    public BadRequestException(String message) {
        this(message, 400, null);
    }

    /**
     * A request that failed on the cause (status 500).
     */
    public BadRequestException(String message, Throwable cause) {
        this(message, 500, cause);
    }

    public BadRequestException(String message, int errorCode) {
        this(message, errorCode, null);
    }

    public BadRequestException(String message, int errorCode, Throwable cause) {
        // The code is kept apart from the message; getErrorCode, getStatus and getResultCode all
        // return this same value.
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the error code (the binary portal protocol's name of it).
     */
    public int getStatus() {
        // Same value as getErrorCode; the binary protocol reads it under this name.
        return errorCode;
    }

    public int getResultCode() {
        return errorCode;
    }

    // ---- the AJAX portal: page messages ----

    /**
     * The parameters of the page message, or null.
     */
    private String[] messageParams;

    public BadRequestException(String message, int errorCode, String[] messageParams, Throwable cause) {
        this(message, errorCode, cause);
        // Only this constructor sets the parameters; every other constructor leaves them null.
        this.messageParams = messageParams;
    }

    /**
     * @return the page message of the error: its code with the parameters, or with the exception's
     *         message when withDetails and it has none.
     */
    public ErrorMessage toErrorMessage(boolean withDetails, java.util.Locale locale) {
        // Parameters win; otherwise with details the exception message becomes the single
        // parameter, else there are none. For example, message "x" with details and no parameters
        // gives {"x"}.
        return ErrorFactory.createMessage(locale, errorCode, messageParams != null ? messageParams : withDetails ? new String[] {getMessage()} : null);
    }
}
