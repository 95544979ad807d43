package welroren.secsignerext;

/**
 * A sign unit failed; the flag tells whether the failure is only for now (no card yet), so that it may pass.
 */
public class SignUnitException extends JobException {
    public SignUnitException(boolean temporary, String message) {
        super(message);
    }
}
