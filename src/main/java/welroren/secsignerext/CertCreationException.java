package welroren.secsignerext;

/**
 * A certificate could not be made.
 */
public class CertCreationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CertCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
