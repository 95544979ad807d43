package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Makes requests of the web stack for tests of the request handlers.
 */
public class TestRequests {

    /**
     * @param headers the names and values of the request's headers, in turn.
     */
    public static ConnectionHandler.Request get(String target, String... headers) {
        // Header names are matched regardless of case, as in HTTP.
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Headers come in name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < headers.length; i += 2) map.put(headers[i], headers[i + 1]);
        return new ConnectionHandler.Request("GET", target, map, new byte[0], InetAddress.getLoopbackAddress(), false);
    }

    /**
     * @return the response as the server sends it.
     */
    public static String text(ConnectionHandler.Response response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConnectionHandler.write(response, true, out);
        // The bytes written are decoded as UTF-8.
        return out.toString(StandardCharsets.UTF_8);
    }
}
