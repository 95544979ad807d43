package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

/**
 * The names of the workflow action types, by id. The names are message codes of a catalogue that
 * is not part of this code, so an id's text stands for its name.
 */
public final class ActionTypeNames {

    /**
     * The highest action type id that the code knows ({@link SignerRole#fromRoleId(int)}).
     */
    private static final int MAX_ID = 25;

    private ActionTypeNames() {
    }

    public static String getName(int actionTypeId) {
        return String.valueOf(actionTypeId);
    }

    /**
     * @return the names by the text of their id.
     */
    public static Map<String, String> getNameMap() {
        Map<String, String> names = new HashMap<>();
        // Covers ids 1 to MAX_ID inclusive, so the map has 25 entries, each from "n" to "n".
        for (int id = 1; id <= MAX_ID; id++) names.put(String.valueOf(id), getName(id));
        return names;
    }
}
