package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The names of the workflow action types by id. The catalogue of the names is not part of this
 * code, so an id stands for its name.
 */
public final class ActionTypeNames {

    /**
     * The highest action type id that the workflows use (see {@link SignerRole}).
     */
    private static final int MAX_ID = 25;

    private ActionTypeNames() {
    }

    public static String getName(int actionTypeId) {
        return String.valueOf(actionTypeId);
    }

    /**
     * @return the names by id (as text).
     */
    public static Map<String, String> getNameMap() {
        Map<String, String> names = new LinkedHashMap<>();
        for (int id = 1; id <= MAX_ID; id++) names.put(String.valueOf(id), getName(id));
        return names;
    }
}
