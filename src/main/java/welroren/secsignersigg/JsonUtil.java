package welroren.secsignersigg;

import java.util.Map;

import welroren.secsignerext.*;

/**
 * JSON of the portal part: the same writer as {@link JsonWriter}.
 */
public class JsonUtil {

    public static String toJson(Map<String, ?> map) {
        // Delegating gives both parts the same JSON for a map.
        return JsonWriter.write(map);
    }
}
