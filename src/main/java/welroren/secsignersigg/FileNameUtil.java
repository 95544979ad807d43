package welroren.secsignersigg;

/**
 * File name helpers.
 */
public final class FileNameUtil {

    private FileNameUtil() {
    }

    /**
     * @return whether the name ends with one of the endings, ignoring case; false for no name.
     */
    public static boolean endsWithAny(String name, String... endings) {
        if (name == null) return false;
        // Both sides are lowercased, so ".PDF" matches "report.pdf". No endings gives false.
        for (String ending : endings) if (name.toLowerCase().endsWith(ending.toLowerCase())) return true;
        return false;
    }
}
