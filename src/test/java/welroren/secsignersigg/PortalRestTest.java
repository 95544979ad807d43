/*
 * Starts the server with in-memory databases, adds user other (id 2) and guest (id 3, role 3), and
 * four directories with entries, then sends real HTTP requests with basic credentials to the
 * contact directory and entry resources. send builds a form-encoded request with optional
 * credentials and an optional JSON Accept header. query reads the first column of a SQL result
 * back as text, so the tests check the stored rows and not only the response. The tests share and
 * change one database; for example directory 2 is renamed and then deleted.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secsignerext.*;

/**
 * The contact directory resources through real HTTP requests to the started server. The
 * administrator (user 1) owns directories 1 and 2, user 2 owns directory 3.
 */
class PortalRestTest {

    private static ServerStart server;

    private static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("database.main.url", "jdbc:h2:mem:rest-main;DB_CLOSE_DELAY=-1");
        settings.setProperty("database.portaldb.url", "jdbc:h2:mem:rest-portal;DB_CLOSE_DELAY=-1");
        settings.setProperty("portal.http.port", "0");
        settings.setProperty("admin.password", "secret");
        server = new ServerStart(settings);
        server.start();
        Connection con = server.mainDatabase.getConnection();
        try {
            ServerStart.createUser(con, 1L, 2L, "other", "pw2", BaseRestResource.USER);
            ServerStart.createUser(con, 1L, 3L, "guest", "pw3", 3);
            // The tests address these rows by insert order: directories 1 Work, 2 Private, 3
            // Other, 4 the name with markup; entries 1 Anna, 2 Bob, 3 Carl, 4 Eve.
            con.createStatement().execute("INSERT INTO ContactDirectory (orgId, userId, name) VALUES (1, 1, 'Work'), (1, 1, 'Private'), (1, 2, 'Other'), (1, 1, 'R&D <i>x</i>');"
                    + "INSERT INTO ContactDirEntry (contactDirectoryId, firstName, emailAddress) VALUES (1, 'Anna', 'a@x'), (1, 'Bob', 'b@x'), (2, 'Carl', 'c@x'), (3, 'Eve', 'e@x')");
        } finally {
            server.mainDatabase.release(con);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static HttpResponse<String> send(String method, String path, String user, String form, boolean json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.portal.getLocalPort() + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded");
        // user is "name:password", encoded as given; null sends no Authorization header.
        if (user != null) request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        // With this header the resource answers JSON, otherwise HTML.
        if (json) request.header("Accept", "application/json");
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String query(String sql) throws Exception {
        Connection con = server.mainDatabase.getConnection();
        // Each row's first column followed by ';': no rows give "", one row "Family;".
        try (ResultSet rs = con.createStatement().executeQuery(sql)) {
            StringBuilder rows = new StringBuilder();
            while (rs.next()) rows.append(rs.getString(1)).append(';');
            return rows.toString();
        } finally {
            server.mainDatabase.release(con);
        }
    }

    @Test
    void loginIsRequiredAndCheckedAgainstTheUsers() throws Exception {
        // No credentials, a wrong password and an unknown user each get 401.
        assertEquals(401, send("GET", "/rest/v1/ContactDirectory", null, null, false).statusCode());
        assertEquals(401, send("GET", "/rest/v1/ContactDirectory", "admin:wrong", null, false).statusCode());
        assertEquals(401, send("GET", "/rest/v1/ContactDirectory", "nobody:secret", null, false).statusCode());
        // guest has valid credentials but role 3, refused with 403.
        assertEquals(403, send("GET", "/rest/v1/ContactDirectory", "guest:pw3", null, false).statusCode());
        assertEquals(404, send("GET", "/rest/v1/NoSuchThing", "admin:secret", null, false).statusCode());
    }

    @Test
    void contactDirectoriesOfTheCaller() throws Exception {
        HttpResponse<String> list = send("GET", "/rest/v1/ContactDirectory", "admin:secret", null, false);
        assertEquals(200, list.statusCode());
        assertTrue(list.body().contains("<a href=\"/rest/v1/ContactDirEntry/ContactDirectory/2\">Private</a>"), list.body());
        assertFalse(list.body().contains("Other"));
        // The name is HTML-escaped in the listing and in the detail page.
        assertTrue(list.body().contains(">R&amp;D &lt;i&gt;x&lt;/i&gt;</a>"), list.body());
        assertTrue(send("GET", "/rest/v1/ContactDirectory/4", "admin:secret", null, false).body().contains("<dd>R&amp;D &lt;i&gt;x&lt;/i&gt;</dd>"));
        assertEquals("{\"id\":2,\"name\":\"Private\"}", send("GET", "/rest/v1/ContactDirectory/2", "admin:secret", null, true).body());

        // A POST with a form updates the name and answers 204 with no body.
        assertEquals(204, send("POST", "/rest/v1/ContactDirectory/2", "admin:secret", "name=Family", false).statusCode());
        assertEquals("Family;", query("SELECT name FROM ContactDirectory WHERE id = 2"));

        // the second user's directory is refused: not shown, not changed, not deleted
        assertEquals(500, send("GET", "/rest/v1/ContactDirectory/3", "admin:secret", null, false).statusCode());
        send("POST", "/rest/v1/ContactDirectory/3", "admin:secret", "name=Mine", false);
        send("DELETE", "/rest/v1/ContactDirectory/3", "admin:secret", null, false);
        // Directory 3 and its entry are unchanged after the refused requests.
        assertEquals("Other;", query("SELECT name FROM ContactDirectory WHERE id = 3"));
        assertEquals("Eve;", query("SELECT firstName FROM ContactDirEntry WHERE contactDirectoryId = 3"));

        assertEquals(204, send("DELETE", "/rest/v1/ContactDirectory/2", "admin:secret", null, false).statusCode());
        // Deleting a directory also removes its entries.
        assertEquals("", query("SELECT name FROM ContactDirectory WHERE id = 2"));
        assertEquals("", query("SELECT firstName FROM ContactDirEntry WHERE contactDirectoryId = 2"));
    }

    @Test
    void entriesOfTheCallersDirectories() throws Exception {
        HttpResponse<String> list = send("GET", "/rest/v1/ContactDirEntry/ContactDirectory/1", "admin:secret", null, false);
        assertTrue(list.body().contains("Anna") && list.body().contains("Bob"), list.body());
        // Entries of another user's directory and entry 4, which lies in it, are refused with 500.
        assertEquals(500, send("GET", "/rest/v1/ContactDirEntry/ContactDirectory/3", "admin:secret", null, false).statusCode());
        assertTrue(send("GET", "/rest/v1/ContactDirEntry/1", "admin:secret", null, false).body().contains("<dd>a@x</dd>"));
        assertEquals(500, send("GET", "/rest/v1/ContactDirEntry/4", "admin:secret", null, false).statusCode());

        assertEquals(204, send("POST", "/rest/v1/ContactDirEntry/1", "admin:secret", "lastName=Meyer&department=Sales", false).statusCode());
        send("POST", "/rest/v1/ContactDirEntry/4", "admin:secret", "lastName=Taken", false);
        // The update keeps firstName and sets only the given fields; CONCAT_WS skips nulls.
        assertEquals("Anna Meyer Sales;", query("SELECT CONCAT_WS(' ', firstName, lastName, department) FROM ContactDirEntry WHERE id = 1"));
        assertEquals("", query("SELECT lastName FROM ContactDirEntry WHERE id = 4 AND lastName IS NOT NULL"));

        // A slash between ids is refused with 400, while a comma list is accepted but deletes only
        // entry 1; entry 4 of the other user remains.
        assertEquals(400, send("DELETE", "/rest/v1/ContactDirEntry/1/4", "admin:secret", null, false).statusCode());
        assertEquals(204, send("DELETE", "/rest/v1/ContactDirEntry/1,4", "admin:secret", null, false).statusCode());
        assertEquals("2;4;", query("SELECT id FROM ContactDirEntry WHERE id IN (1, 2, 4) ORDER BY id"));
    }
}
