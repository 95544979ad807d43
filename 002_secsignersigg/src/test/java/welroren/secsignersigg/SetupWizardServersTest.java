package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;
import static welroren.secsignerext.WebStackTest.exchange;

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
        try (Connection tested = DriverManager.getConnection("jdbc:h2:mem:tested", "admin", "secret")) {
            String query = "GET /?driverId=1&database=mem:tested&user=admin&password=";
            String good = exchange(wizard, query + "secret HTTP/1.1\r\nConnection: close\r\n\r\n");
            assertTrue(good.startsWith("HTTP/1.1 200 OK") && good.contains("\r\n\r\nconnected: H2 "), good);
            String wrong = exchange(wizard, query + "wrong HTTP/1.1\r\nConnection: close\r\n\r\n");
            assertTrue(wrong.contains("\r\n\r\nnot connected: Wrong user name or password"), wrong);

            try (Socket first = new Socket("127.0.0.1", test)) {
                try (Socket beyondLimit = new Socket("127.0.0.1", test)) {
                    assertEquals(-1, beyondLimit.getInputStream().read());
                }
                first.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                String reached = new String(first.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(reached.endsWith("Connection: close\r\n\r\nSECSIGNCONNECTIONTEST"), reached);
            }
        } finally {
            server.stop();
        }
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", wizard).close());
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", test).close());
    }
}
