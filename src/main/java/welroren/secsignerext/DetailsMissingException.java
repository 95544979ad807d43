package welroren.secsignerext;

/**
 * A portfolio view lacks a detail that it needs.
 */
public class DetailsMissingException extends Exception {

    private static final long serialVersionUID = 20250301005L;

    /**
     * The message is the only content of this exception; it never carries a cause.
     */
    public DetailsMissingException(String message) {
        super(message);
    }
}
