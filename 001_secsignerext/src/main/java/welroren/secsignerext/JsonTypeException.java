package welroren.secsignerext;

/**
 * A JSON value is not of the type asked for.
 */
public class JsonTypeException extends Exception {

    private static final long serialVersionUID = 20250301002L;

    public JsonTypeException(String message) {
        super(message);
    }
}
