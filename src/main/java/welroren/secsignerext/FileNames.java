package welroren.secsignerext;

/**
 * File name helpers.
 */
public final class FileNames {

    private FileNames() {
    }

    /**
     * @return the name without its directories and its extension, e.g. "contract" of
     * "a/contract.pdf".
     */
    public static String getBaseName(String path) {
        // Takes whichever separator comes last, / or \, so both kinds of paths work. With no
        // separator the start is -1 + 1 = 0, so the whole string is used.
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot, so ".profile" stays whole, while "a.tar.gz" gives "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
