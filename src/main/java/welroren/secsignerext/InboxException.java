package welroren.secsignerext;

/**
 * An inbox entry cannot be processed.
 */
public class InboxException extends Exception {

    /**
     * Fixed, so serialized instances stay readable after this class is rebuilt.
     */
    private static final long serialVersionUID = 20250301004L;
}
