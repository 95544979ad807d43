package welroren.secsignerext;

/**
 * Exception thrown by the repositories when the database cannot do what they ask.
 */
public class DbException extends Exception {

    /**
     * Fixed so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 20250301001L;

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }

}
