package welroren.secsignersigg;

/**
 * A SecSign ID that has no account.
 */
public class AccountNotFoundException extends ProcessingException {

    private static final long serialVersionUID = 20250301003L;

    public AccountNotFoundException(String message) {
        super(message);
    }
}
