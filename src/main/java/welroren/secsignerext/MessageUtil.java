package welroren.secsignerext;

/**
 * The message texts of the verifier dialogs, see {@link Messages}.
 */
public final class MessageUtil {

    private MessageUtil() {
    }

    public static String getMessage(int key) {
        // Gives the key as text, e.g. 42 as "42", through Messages.
        return Messages.getString(key);
    }
}
