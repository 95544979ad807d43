package welroren.secsignerext;

/**
 * A sign unit could not be stored.
 */
public class SignUnitStoreException extends Exception {

    /**
     * A fixed serial version keeps serialized instances readable while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;
}
