package welroren.secsignerext;

/**
 * A text is no valid JSON object.
 */
public class JsonParseException extends Exception {

    private static final long serialVersionUID = 20250301003L;

    /**
     * Most messages from JsonParser end with the character offset, e.g. "':' expected at 12".
     */
    public JsonParseException(String message) {
        super(message);
    }
}
