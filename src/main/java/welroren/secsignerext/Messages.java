package welroren.secsignerext;

/**
 * The message texts by number. The catalogue is not part of this code, so the number stands for
 * its text.
 */
public final class Messages {

    private Messages() {
    }

    public static String getString(int key) {
        // Never null: a key always gives its decimal digits, e.g. -1 gives "-1".
        return String.valueOf(key);
    }
}
