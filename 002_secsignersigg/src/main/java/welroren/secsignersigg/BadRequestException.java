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
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
