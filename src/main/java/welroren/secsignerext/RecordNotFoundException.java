package welroren.secsignerext;

/**
 * A record that was asked for does not exist.
 */
public class RecordNotFoundException extends Exception {

    /**
     * A fixed serial version keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = 1L;

    public RecordNotFoundException(String message) {
        super(message);
    }
}
