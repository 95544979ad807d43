package welroren.secsignersigg;

import welroren.secsignerext.*;

/**
 * A request or service step that could not be done.
 */
public class ProcessingException extends JobException {

    /**
     * Fixed serial version, so serialized instances of this exception stay compatible as long as
     * its serialized form does not change.
     */
    private static final long serialVersionUID = 20250301004L;

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
