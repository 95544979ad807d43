package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Downloads a document over HTTP(S), through an HTTP proxy when one is set: either with the JDK's
 * URL connection (an HTTPS URL tunnels through the proxy), or by asking the proxy itself for the
 * URL (the request line names the whole URL, HTTP/1.0, so that the proxy answers and closes).
 */
public final class HttpFetcher {

    private HttpFetcher() {
    }

    /**
     * @param proxyHost the HTTP proxy, or null/blank for none
     * @param proxyUser the user that logs in at the proxy (without a password), or null
     * @param post unused by the callers (false): the document is fetched with GET
     * @throws IOException when the server cannot be reached or does not answer 200.
     */
    public static HttpFetchResponse fetch(String url, boolean useJdkUrlConnection, String proxyHost, int proxyPort, String proxyUser, boolean post) throws IOException {
        // A blank host counts as no proxy, so the JDK connection below is used.
        boolean proxy = proxyHost != null && !proxyHost.isBlank();
        // The user goes with an empty password, e.g. "user" gives "Basic dXNlcjo=" (Base64 of
        // "user:").
        String auth = proxyUser == null || proxyUser.isBlank() ? null
                : "Basic " + Base64.getEncoder().encodeToString((proxyUser + ":").getBytes(StandardCharsets.UTF_8));
        // The socket path needs a proxy, so without one the JDK connection is always used.
        if (useJdkUrlConnection || !proxy) {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(proxy ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)) : Proxy.NO_PROXY);
            // The header is only sent to a proxy, never on a direct connection.
            if (auth != null && proxy) con.setRequestProperty("Proxy-Authorization", auth);
            // Any status but 200 ends in an IOException naming the URL.
            if (con.getResponseCode() != 200) throw new IOException(url + " answered " + con.getResponseCode());
            try (InputStream in = con.getInputStream()) {
                return new HttpFetchResponse(in.readAllBytes());
            }
        }
        try (Socket socket = new Socket(proxyHost, proxyPort)) {
            OutputStream out = socket.getOutputStream();
            // The absolute URL in the request line lets the proxy forward the request; HTTP/1.0
            // makes it close after answering, so reading to the end of the stream gets the whole
            // answer.
            out.write(("GET " + url + " HTTP/1.0\r\nHost: " + new URL(url).getHost() + "\r\n"
                    + (auth == null ? "" : "Proxy-Authorization: " + auth + "\r\n") + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // Reads until the proxy closes the connection and holds the whole answer in memory.
            socket.getInputStream().transferTo(answer);
            byte[] bytes = answer.toByteArray();
            // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets.
            String head = new String(bytes, StandardCharsets.ISO_8859_1);
            // The blank line ends the headers; the body starts four bytes after its index.
            int end = head.indexOf("\r\n\r\n");
            // Characters 9 to 11 hold the status code, e.g. "HTTP/1.0 200 OK" gives "200".
            if (end < 0 || !head.startsWith("HTTP/1.") || !head.substring(9, 12).equals("200")) {
                throw new IOException(url + " answered " + (end < 0 ? "nothing" : head.substring(0, head.indexOf('\r'))) + " through " + proxyHost + ":" + proxyPort);
            }
            // The body is every byte after the blank line, as received.
            return new HttpFetchResponse(java.util.Arrays.copyOfRange(bytes, end + 4, bytes.length));
        }
    }
}
