/*
 * Immutable host and port pair; toString joins them with a colon, so localhost and 8080 give
 * localhost:8080.
 */
package welroren.http;

/**
 * A host and a TCP port.
 */
public class TCPHostPort {

    private final String host;

    private final int port;

    public TCPHostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
