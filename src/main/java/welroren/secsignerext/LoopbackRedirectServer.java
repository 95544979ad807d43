package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Takes the OAuth redirect of the user's browser on a loopback port: the first request whose
 * query holds a {@code code} (or an {@code error}) ends it. It then notifies waiters on itself,
 * again and again until the code is taken, so that a waiter that comes late is not missed.
 */
public class LoopbackRedirectServer extends Thread {

    private final ServerSocket socket;

    private String authorizationCode;

    private boolean done;

    private boolean taken;

    public LoopbackRedirectServer(int port) throws IOException {
        // Bound to the loopback address only, with a backlog of 5, so other hosts cannot reach the
        // port.
        socket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        // Daemon, so a redirect that never comes does not keep the JVM alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        try (ServerSocket server = socket) {
            while (!done) {
                try (Socket con = server.accept()) {
                    // Requests without code or error, e.g. a favicon fetch, get the waiting page
                    // and the loop goes on.
                    String query = readQuery(con.getInputStream());
                    done = query != null && (param(query, "code") != null || param(query, "error") != null);
                    // An error redirect ends the loop with a null code.
                    if (done) authorizationCode = param(query, "code");
                    byte[] page = (done ? "The login is complete. You may close this window."
                            : "Waiting for the login.").getBytes(StandardCharsets.UTF_8);
                    OutputStream out = con.getOutputStream();
                    // Content-Length counts the UTF-8 bytes of the page; Connection: close matches
                    // the socket closing after each answer.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: "
                            + page.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(page);
                }
            }
        } catch (IOException e) {
            // A failed accept or read also ends the loop; the code stays null and waiters are
            // still notified below.
            Log.error(e, "The OAuth redirect could not be received");
        }
        // Notifies every 20 ms until the code is taken, so a thread that starts waiting after the
        // redirect still wakes within 20 ms. An interrupt ends this loop.
        while (true) {
            synchronized (this) {
                notifyAll();
                if (taken) return;
                try {
                    wait(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * @return the authorization code of the redirect, or null.
     */
    public synchronized String getAuthorizationCode() {
        // Marks the code taken so the loop in run stops. Called before the redirect arrives, it
        // gives null.
        taken = true;
        return authorizationCode;
    }

    private static String readQuery(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads the request line byte by byte up to the first newline; the headers stay unread.
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) line.append((char) c);
        String[] request = line.toString().trim().split(" ");
        // "GET /?code=abc&state=x HTTP/1.1" gives "code=abc&state=x"; a target without '?' gives
        // null.
        if (request.length < 2 || request[1].indexOf('?') < 0) return null;
        return request[1].substring(request[1].indexOf('?') + 1);
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                // Only the first pair with the name counts; the value is URL-decoded as UTF-8, so
                // %2F gives / and + gives a space.
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
