/*
 * Parses JSON text by recursive descent with one cursor, pos, which value, string, next and
 * skipSpace all advance. value dispatches on the first non-space character: objects become
 * LinkedHashMaps in member order, arrays ArrayLists, integers Long and other numbers Double. parse
 * then requires the whole text to be used and the top value to be an object. Every error carries
 * the cursor position.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON text whose top level is an object.
 */
public final class JsonParser {

    private final String text;

    private int pos;

    private JsonParser(String text) {
        this.text = text;
    }

    public static JsonObject parse(byte[] utf8) throws JsonParseException {
        return parse(new String(utf8, StandardCharsets.UTF_8));
    }

    public static JsonObject parse(String text) throws JsonParseException {
        if (text == null) throw new JsonParseException("No JSON text");
        JsonParser parser = new JsonParser(text);
        Object value = parser.value();
        parser.skipSpace();
        // Example: {"a":1} x fails here with the position of x.
        if (parser.pos < text.length()) throw parser.error("Text after the JSON value");
        // A valid array or string at the top, such as [1], is refused here.
        if (!(value instanceof Map)) throw new JsonParseException("The JSON text is no object");
        return new JsonObject((Map<String, Object>) value);
    }

    private Object value() throws JsonParseException {
        skipSpace();
        if (pos >= text.length()) throw error("Unexpected end");
        char c = text.charAt(pos);
        if (c == '{') {
            pos++;
            Map<String, Object> map = new LinkedHashMap<>();
            if (next('}')) return map;
            do {
                skipSpace();
                // A trailing comma, as in {"a":1,}, reaches '}' here and fails with Name expected.
                if (pos >= text.length() || text.charAt(pos) != '"') throw error("Name expected");
                String name = string();
                if (!next(':')) throw error("':' expected");
                // A repeated name keeps its last value.
                map.put(name, value());
            } while (next(','));
            if (!next('}')) throw error("'}' expected");
            return map;
        }
        if (c == '[') {
            pos++;
            List<Object> list = new ArrayList<>();
            if (next(']')) return list;
            do {
                list.add(value());
            } while (next(','));
            if (!next(']')) throw error("']' expected");
            return list;
        }
        if (c == '"') return string();
        for (String word : new String[] {"true", "false", "null"}) {
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
        String number = text.substring(start, pos);
        try {
            // Only an optional minus followed by digits becomes a Long, so 12 gives 12L but 1e3
            // gives 1000.0. An integer beyond the long range also ends as Invalid value.
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        } catch (NumberFormatException e) {
            throw error("Invalid value");
        }
    }

    private String string() throws JsonParseException {
        StringBuilder s = new StringBuilder();
        // Skips the opening quote; the caller has checked that it is there.
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') return s.toString();
            if (c != '\\') {
                s.append(c);
                continue;
            }
            // A backslash as the last character ends the loop and reports Unterminated string.
            if (pos >= text.length()) break;
            char e = text.charAt(pos++);
            switch (e) {
                case 'n': s.append('\n'); break;
                case 't': s.append('\t'); break;
                case 'r': s.append('\r'); break;
                case 'b': s.append('\b'); break;
                case 'f': s.append('\f'); break;
                case 'u':
                    if (pos + 4 > text.length()) throw error("Invalid escape");
                    s.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                // Any other escaped character stands for itself, which covers the escaped quote,
                // backslash and slash.
                default: s.append(e);
            }
        }
        throw error("Unterminated string");
    }

    private boolean next(char c) {
        // Whitespace before the expected character is skipped, so { "a" : 1 } parses like {"a":1}.
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private JsonParseException error(String message) {
        return new JsonParseException(message + " at " + pos);
    }
}
