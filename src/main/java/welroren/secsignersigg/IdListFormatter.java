package welroren.secsignersigg;

/**
 * Formats id lists for the log.
 */
public final class IdListFormatter {

    private IdListFormatter() {
    }

    /**
     * @return the ids comma separated, at most max of them, then "..." for the rest.
     */
    public static String format(long[] ids, int max) {
        // A null list gives an empty text.
        if (ids == null) return "";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ids.length && i < max; i++) text.append(i > 0 ? "," : "").append(ids[i]);
        // E.g. ids 1,2,3 with max 2 give "1,2,...".
        return ids.length > max ? text + ",..." : text.toString();
    }
}
