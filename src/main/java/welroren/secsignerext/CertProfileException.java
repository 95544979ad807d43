package welroren.secsignerext;

/**
 * A certificate profile cannot be used; carries an error code.
 */
public class CertProfileException extends Exception {

    private static final long serialVersionUID = 1L;

    public CertProfileException(String message, int errorCode) {
        this(message, errorCode, null);
    }

    public CertProfileException(String message, int errorCode, Throwable cause) {
        super(message, cause);
    }
}
