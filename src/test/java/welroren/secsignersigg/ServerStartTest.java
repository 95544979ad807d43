/*
 * Checks ServerStart on its own: start must open both configured databases, services must be
 * refused outside a request scope, SMS settings from the properties must be imported only at the
 * first start on a database, and a missing main URL must fail the start.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import welroren.secsignerext.*;

class ServerStartTest {

    @Test
    void startOpensBothDatabasesAndRefusesServicesOutsideARequest() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("database.main.url", "jdbc:h2:mem:start-main;DB_CLOSE_DELAY=-1");
        settings.setProperty("database.portaldb.url", "jdbc:h2:mem:start-portal;DB_CLOSE_DELAY=-1");
        ServerStart server = new ServerStart(settings);
        server.start();
        try {
            // H2's DATABASE() gives the in-memory name, which the test expects in upper case, so
            // mem:start-main reads START-MAIN.
            assertEquals("START-MAIN", catalog(server.mainDatabase));
            assertEquals("START-PORTAL", catalog(server.portalDatabase));
            ServiceException noRequest = assertThrows(ServiceException.class, () -> server.hub.getService(SecSignExtension.class));
            assertTrue(noRequest.getMessage().contains("initRequestScopedDependencyRegistry"));
        } finally {
            server.stop();
        }
    }

    @Test
    void theSmsSettingsAreImportedAtTheFirstStartOnly() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("database.main.url", "jdbc:h2:mem:start-sms;DB_CLOSE_DELAY=-1");
        settings.setProperty("database.portaldb.url", "jdbc:h2:mem:start-sms-portal;DB_CLOSE_DELAY=-1");
        settings.setProperty("sms.senderNameOrNmbr", "X");
        ServerStart first = new ServerStart(settings);
        first.start();
        // Stopping the first server leaves its in-memory database in place because of
        // DB_CLOSE_DELAY=-1, so the second start sees the rows the first one wrote.
        first.stop();
        settings.setProperty("sms.senderNameOrNmbr", "Y");
        ServerStart second = new ServerStart(settings);
        second.start();
        try (Connection con = second.mainDatabase.getConnection();
             ResultSet rs = con.createStatement().executeQuery("SELECT LISTAGG(orgId || ':' || senderNameOrNmbr) FROM SmsProvConfig")) {
            rs.next();
            // LISTAGG joins every row into one string, so the single value 1:X means the second
            // start, with sender Y, neither replaced nor added a row.
            assertEquals("1:X", rs.getString(1));
        } finally {
            second.stop();
        }
    }

    @Test
    void startFailsWithoutADatabaseUrl() {
        // With no properties at all, start is expected to fail with an SQLException naming the
        // missing key.
        SQLException e = assertThrows(SQLException.class, () -> new ServerStart(new Properties()).start());
        assertTrue(e.getMessage().contains("database.main.url"));
    }

    private static String catalog(ConnectionPool db) throws SQLException {
        Connection con = db.getConnection();
        try (ResultSet rs = con.createStatement().executeQuery("SELECT DATABASE()")) {
            rs.next();
            return rs.getString(1);
        } finally {
            db.release(con);
        }
    }
}
