/*
 * Unchecked, so config code can throw it without declaring it; both constructors pass straight to
 * RuntimeException.
 */
package welroren.secsignerext;

/**
 * Unchecked failure while reading or writing configuration.
 */
public class ConfigRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 20250221004L;

    public ConfigRuntimeException(String message) {
        super(message);
    }

    public ConfigRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
