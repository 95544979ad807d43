package welroren.secsignerext;

/**
 * Exception thrown when problems during injection happens.
 *
 */
public class DependencyException extends Exception {

    /**
     * Shares its serialVersionUID with AmbiguousServiceException.
     */
    private static final long serialVersionUID = 20250221001L;

    /**
     * Creates new exception object with given message.
     *
     * @param message the message to identify the problem
     */
    public DependencyException(String message) {
        super(message);
    }

    /**
     * Only a DependencyException can be the cause, keeping the chain within this type.
     */
    public DependencyException(String message, DependencyException e) {
        super(message, e);
    }

}
