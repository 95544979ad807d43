package welroren.secsignersigg;

/**
 * A request that is refused, with the HTTP status to answer.
 */
public class BadRequestException extends Exception {

    private static final long serialVersionUID = 20250301002L;

    private final int errorCode;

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
