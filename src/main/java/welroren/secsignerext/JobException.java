package welroren.secsignerext;

/**
 * Exception thrown by server jobs and data access; carries an error code (0 when not given,
 * 2 means not found).
 */
public class JobException extends Exception {

    private static final long serialVersionUID = 20250221003L;

    /**
     * The error code of this failure.
     */
    private final int errorCode;

    public JobException(String message) {
        // Constructors without a code use 0.
        this(0, message, null);
    }

    public JobException(String message, Throwable cause) {
        this(0, message, cause);
    }

    public JobException(int errorCode, String message) {
        this(errorCode, message, null);
    }

    public JobException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * 0 when no code was given; 2 means not found.
     */
    public int getErrorCode() {
        return errorCode;
    }

}
