package welroren.secsignerext;

/**
 * A JSON value is not of the type asked for (unchecked: a reader that knows the type need not catch it).
 */
public class JsonTypeException extends RuntimeException {

    private static final long serialVersionUID = 20250301002L;

    /**
     * Thrown by JsonObject.getObject when the member holds a value of another type.
     */
    public JsonTypeException(String message) {
        super(message);
    }
}
