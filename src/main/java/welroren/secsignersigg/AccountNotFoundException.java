package welroren.secsignersigg;

/**
 * A SecSign ID that has no account.
 */
public class AccountNotFoundException extends ProcessingException {

    private static final long serialVersionUID = 20250301003L;

    public AccountNotFoundException(String message) {
        // With this constructor the status stays 0.
        super(message);
    }

    // ---- the binary portal protocol: the status of the failed request ----

    private int status;

    /**
     * Has no cause.
     */
    public AccountNotFoundException(String message, int status) {
        this(message, status, null);
    }

    public AccountNotFoundException(String message, int status, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
