package stubs.secsignid;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the SecSign ID mobile app, on which a user accepts or denies the authentication
 * session of a log-in. The portal server sends each new authentication session to it (setting
 * {@code secsignid.mobile.url}, a POST with the form fields {@code secsignid}, {@code authsessionid}
 * and {@code service}); it answers {@code accept} or {@code deny}, as it was started.
 * <p>
 * Start: {@code java -cp target/classes stubs.secsignid.MobileApp <port> [accept|deny]} (default accept).
 */
public class MobileApp {

    private final HttpServer server;

    private volatile String answer;

    /**
     * Listens on loopback at the port (0: any free one) and answers every authentication session so.
     */
    public MobileApp(int port, String answer) throws IOException {
        this.answer = answer;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = this.answer.getBytes(StandardCharsets.UTF_8);
            System.err.println("MobileApp: " + this.answer + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /**
     * Answers the next authentication sessions so ({@code accept} or {@code deny}).
     */
    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MobileApp app = new MobileApp(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "accept");
        System.err.println("MobileApp listening on 127.0.0.1:" + app.getPort());
    }
}
