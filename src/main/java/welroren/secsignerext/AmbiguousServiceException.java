/*
 * Thrown by the resolver when one service type matches several implementation classes.
 */
package welroren.secsignerext;

public class AmbiguousServiceException extends DependencyException {

    private static final long serialVersionUID = 20250221001L;

    public AmbiguousServiceException(String message) {
        super(message);
    }

}
