package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.secsignerext.*;

/**
 * A parsed JSON object: its members as text, objects and arrays.
 */
public class JsonObject {

    private final Map<String, Object> members;

    JsonObject(Map<String, Object> members) {
        this.members = members;
    }

    /**
     * @return the object of the JSON text.
     * @throws IllegalArgumentException when the text is no JSON object.
     */
    @SuppressWarnings("unchecked")
    public static JsonObject parse(String text) {
        Parser parser = new Parser(text);
        Object value = parser.value();
        parser.skipSpace();
        if (!(value instanceof Map) || parser.pos != text.length()) throw new IllegalArgumentException("No JSON object");
        return new JsonObject((Map<String, Object>) value);
    }

    public boolean has(String name) {
        return members.containsKey(name);
    }

    /**
     * @return the member as text (numbers and booleans as written, lists joined by ", "), or null.
     */
    public String getString(String name) {
        return members.get(name) == null ? null : StringUtil.toDisplayString(members.get(name));
    }

    @SuppressWarnings("unchecked")
    public JsonObject getObject(String name) {
        return members.get(name) instanceof Map ? new JsonObject((Map<String, Object>) members.get(name)) : null;
    }

    @SuppressWarnings("unchecked")
    public JsonArray getArray(String name) {
        return members.get(name) instanceof List ? new JsonArray((List<Object>) members.get(name)) : null;
    }

    /**
     * A recursive-descent reader of JSON values: objects as maps, arrays as lists, strings,
     * numbers (as written), booleans and null.
     */
    private static final class Parser {

        private final String text;

        private int pos;

        Parser(String text) {
            this.text = text;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        private char next() {
            skipSpace();
            if (pos >= text.length()) throw new IllegalArgumentException("JSON ends early");
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("Expected '" + c + "' at " + pos);
            pos++;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                pos++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (next() == '}') { pos++; return map; }
                do {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (comma());
                expect('}');
                return map;
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                if (next() == ']') { pos++; return list; }
                do list.add(value()); while (comma());
                expect(']');
                return list;
            }
            if (c == '"') return string();
            int start = pos;
            while (pos < text.length() && "{}[],: \t\r\n\"".indexOf(text.charAt(pos)) < 0) pos++;
            String word = text.substring(start, pos);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            if (!word.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) throw new IllegalArgumentException("Bad JSON value at " + start);
            return word;
        }

        private boolean comma() {
            if (next() != ',') return false;
            pos++;
            return true;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) throw new IllegalArgumentException("JSON string ends early");
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                    default: out.append(e);
                }
            }
        }
    }
}
