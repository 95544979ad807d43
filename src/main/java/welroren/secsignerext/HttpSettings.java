package welroren.secsignerext;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * How HTTP requests leave this machine: directly or through a proxy.
 */
public class HttpSettings {

    private final Proxy proxy;

    /**
     * @param proxy {@code host:port} of the HTTP proxy, or null or blank for none.
     */
    public HttpSettings(String proxy) {
        // Null or blank means a direct connection.
        if (proxy == null || proxy.isBlank()) {
            this.proxy = Proxy.NO_PROXY;
        } else {
            // The port is taken after the last colon, so "proxy.local:3128" gives host
            // "proxy.local" and port 3128.
            int colon = proxy.lastIndexOf(':');
            this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.substring(0, colon).trim(),
                    Integer.parseInt(proxy.substring(colon + 1).trim())));
        }
    }

    public Proxy getProxy() {
        return proxy;
    }
}
