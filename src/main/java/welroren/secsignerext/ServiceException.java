package welroren.secsignerext;

/**
 * Exception thrown by services; carries the HTTP status that a caller answers with (500 when not given).
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 20250221002L;

    /**
     * The HTTP status for this error.
     */
    private final int status;

    public ServiceException(String message) {
        // Without an explicit status the error maps to 500.
        this(message, 500, null);
    }

    public ServiceException(String message, Throwable cause) {
        this(message, 500, cause);
    }

    public ServiceException(String message, int status) {
        this(message, status, null);
    }

    /**
     * The cause may be null, and the status is kept exactly as given, with no range check.
     */
    public ServiceException(String message, int status, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

}
