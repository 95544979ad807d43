/*
 * Starts the server with the setup wizard and the connection-test listener on free ports and a
 * limit of one web connection, then speaks raw HTTP/1.1 over sockets. The wizard is asked to
 * connect to an H2 database this test holds open, the connection test is checked against the
 * limit, and after stop both ports must refuse connections.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SetupWizardServersTest {

    @Test
    void startServesTheConnectionTestAndTheSetupWizardAndStopsThem() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("database.main.url", "jdbc:h2:mem:wizard-main;DB_CLOSE_DELAY=-1");
        settings.setProperty("database.portaldb.url", "jdbc:h2:mem:wizard-portal;DB_CLOSE_DELAY=-1");
        settings.setProperty("setupwizard.port", "0");
        settings.setProperty("setupwizard.connectiontest.port", "0");
        settings.setProperty("web.maxConnections", "1");
        ServerStart server = new ServerStart(settings);
        server.start();
        int wizard = server.setupWizard.getLocalPort();
        int test = server.connectionTest.getLocalPort();
        // This connection creates the in-memory database tested with user admin and password
        // secret, and keeps it alive for the wizard's attempts, since no DB_CLOSE_DELAY is set.
        try (Connection tested = DriverManager.getConnection("jdbc:h2:mem:tested", "admin", "secret")) {
            String query = "GET /?driverId=1&database=mem:tested&user=admin&password=";
            // Connection: close makes the server end the exchange after one answer, which exchange
            // waits for before returning.
            String good = exchange(wizard, query + "secret HTTP/1.1\r\nConnection: close\r\n\r\n");
            assertTrue(good.startsWith("HTTP/1.1 200 OK") && good.contains("\r\n\r\nconnected: H2 "), good);
            // two requests on one kept-alive connection; the bad request line is answered with 400
            String wrong = exchange(wizard, query + "wrong HTTP/1.1\r\n\r\nnonsense\r\n\r\n");
            assertTrue(wrong.contains("\r\n\r\nnot connected: Wrong user name or password"), wrong);
            assertTrue(wrong.contains("HTTP/1.1 400 Bad Request\r\n"), wrong);

            try (Socket first = new Socket("127.0.0.1", test)) {
                // With the single slot taken by first, this connection is expected to be closed at
                // once without an answer, so read gives end of stream.
                try (Socket beyondLimit = new Socket("127.0.0.1", test)) {
                    assertEquals(-1, beyondLimit.getInputStream().read());
                }
                // The first connection sends its request only after the refused one, so it held
                // the slot throughout.
                first.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                String reached = new String(first.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(reached.endsWith("Connection: close\r\n\r\nSECSIGNCONNECTIONTEST"), reached);
            }
        } finally {
            server.stop();
        }
        // The ports were read before stop; afterwards connecting to either must fail.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", wizard).close());
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", test).close());
    }

    /** Sends the bytes and reads the answer until the server closes the connection. */
    private static String exchange(int port, String request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A ten-second read timeout makes a server that never closes the connection fail the
            // test instead of hanging it.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
