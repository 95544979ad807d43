package welroren.secsignerext;

import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

/**
 * Makes requests of the web stack for tests of the request handlers.
 */
public class TestRequests {

    public static ConnectionHandler.Request get(String target) {
        return new ConnectionHandler.Request("GET", target, new TreeMap<>(String.CASE_INSENSITIVE_ORDER), new byte[0],
                InetAddress.getLoopbackAddress(), false);
    }
}
