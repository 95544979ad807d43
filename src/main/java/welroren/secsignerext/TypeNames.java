package welroren.secsignerext;

/**
 * The names of the workflow access and approval types, by id. The names are message codes of a
 * catalogue that is not part of this code, so an id's text stands for its name.
 */
public final class TypeNames {

    private TypeNames() {
    }

    /**
     * Gives the decimal text of the id, e.g. 7 gives "7".
     */
    public static String getName(int typeId) {
        return String.valueOf(typeId);
    }
}
