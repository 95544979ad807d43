/*
 * Resolves the user id, SMTP inbox client and document services from a ServerContext over an H2
 * in-memory database, filled once with user ids of two orgs, a SecSignID with a profile, an
 * external account and a person. service opens a request-scoped registry with a fresh connection
 * and a LoginSession over an empty SecSignID before resolving. endRequest closes it after every
 * test and releases the connection if one was taken. The document test works on files in a
 * temporary directory instead.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.mobile.bo.SecSignID;

/**
 * The user, inbox and document services, resolved through the hub for a request.
 */
class UserServicesTest {

    private static ConnectionPool db;

    private static ServerContext ctx;

    private Connection con;

    @BeforeAll
    static void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("database.main.url", "jdbc:h2:mem:users;DB_CLOSE_DELAY=-1");
        // Index 2 is missing, so hidden.example.org at index 3 lies past the gap, and the SMTP
        // test expects it not to be read.
        settings.setProperty("smtp.allowedClient.0", "mail.example.org");
        settings.setProperty("smtp.allowedClient.1", "10.1.2.3");
        settings.setProperty("smtp.allowedClient.3", "hidden.example.org");
        db = ConnectionPool.open(settings, "main", "/schema.sql");
        ctx = new ServerContext(settings, Map.of("main", db));
        Connection con = db.getConnection();
        // User id 1 gets the SecSignID and a titled profile, id 2 a Pin with an external account
        // name, id 3 the Person row, and id 4 belongs to org 2.
        con.createStatement().execute("INSERT INTO UserId (orgId, userIdTypeId, personId) VALUES (1, 17, NULL), (1, 4, NULL), (1, 1, 1), (2, 1, 1);"
                + "INSERT INTO SecSignID (orgId, userIdId, secSignId, userTypeId) VALUES (1, 1, 'anna.id', 1);"
                + "INSERT INTO IdProfile (orgId, userIdId, title, firstName, lastName) VALUES (1, 1, 'Dr.', 'Anna', 'Meyer');"
                + "INSERT INTO Pin (userIdId, orgId, extAccountName) VALUES (2, 1, 'ext-bob');"
                + "INSERT INTO Person (firstName, lastName, emailAddress) VALUES ('Carl', 'Stone', 'carl@x')");
        db.release(con);
    }

    private <T> T service(Class<T> type) throws Exception {
        con = db.getConnection();
        ctx.initRequestScopedDependencyRegistry(con, new LoginSession(new SecSignID()));
        return ctx.getService(type);
    }

    @AfterEach
    void endRequest() {
        ctx.closeRequestScopedDependencyRegistry();
        if (con != null) db.release(con);
    }

    @Test
    void userIdsAreFoundOnlyInTheirOrgAndDescribedByKind() throws Exception {
        UserIdResolver users = service(UserIdService.class);
        // Id 3 belongs to org 1, so the lookup in org 1 finds it.
        assertEquals(1L, users.getUserId(3L, 1L).getOrgId());
        // Id 4 (org 2) and id 99 (no such row) both give status 404, while getUserIdChecked with
        // false returns null for them instead.
        assertEquals(404, assertThrows(ServiceException.class, () -> users.getUserId(4L, 1L)).getStatus());
        assertEquals(404, assertThrows(ServiceException.class, () -> users.getUserId(99L, 1L)).getStatus());
        assertNull(users.getUserIdChecked(99L, 1L, false));
        assertNull(users.getUserIdChecked(4L, 1L, false));
        // The same id asked for in org 2 is not found: lookups are bound to the org.
        assertEquals(404, assertThrows(ServiceException.class, () -> users.getUserId(3L, 2L)).getStatus());
        // Each kind of id is described from its own source: title and name from the profile, the
        // external account name, or the person's name. An unknown id gives 500, not 404.
        assertEquals("Dr. Anna Meyer", users.describeUserId(1L));
        assertEquals("ext-bob", users.describeUserId(2L));
        assertEquals("Carl Stone", users.describeUserId(3L));
        assertEquals(500, assertThrows(ServiceException.class, () -> users.describeUserId(99L)).getStatus());
    }

    @Test
    void anExternalUserGetsOneUserIdOfItsOrg() throws Exception {
        UserIdResolver users = service(UserIdService.class);
        // The second address differs only in case and a trailing space, yet only one row results,
        // and the stored address keeps the first call's spelling.
        users.createExternalUser("Eve@Example.org", 1L);
        users.createExternalUser("eve@example.org ", 1L);
        ResultSet rs = con.createStatement().executeQuery("SELECT e.userIdId, u.orgId, e.emailAddress FROM ExternalUser e JOIN UserId u ON u.id = e.userIdId");
        assertTrue(rs.next());
        assertEquals(1L, rs.getLong(2));
        assertEquals("Eve@Example.org", rs.getString(3));
        assertFalse(rs.next());
    }

    @Test
    void smtpClientsComeFromTheSettingsUpToTheFirstGapAndCanBeReplaced() throws Exception {
        SmtpAllowedClientService clients = service(SmtpInboxClientService.class);
        // Assigning config 7 fills its list from the settings, taking indices 0 and 1 and stopping
        // at the missing index 2.
        clients.assignInboxConfig(7L);
        assertEquals(List.of("mail.example.org", "10.1.2.3"), clients.getAllowedClients(7L));
        // Replaces the whole list rather than adding to it.
        clients.updateAllowedClients(List.of("relay.example.org"), 7L);
        assertEquals(List.of("relay.example.org"), clients.getAllowedClients(7L));
        // Config 8 was never assigned and gives an empty list.
        assertEquals(List.of(), clients.getAllowedClients(8L));
    }

    @Test
    void documentsAreDeletedFromTheStoreAndHashed(@TempDir File dir) throws Exception {
        File doc = new File(dir, "doc.pdf");
        File sig = new File(dir, "doc.p7s");
        Files.writeString(doc.toPath(), "document");
        Files.writeString(sig.toPath(), "signature");
        // getDocument returns null and getStorageFile points at the document file, so the hash
        // below must come from reading that file.
        WorkflowItem item = new WorkflowItem() {
            public Long getId() { return 1L; }
            public String getFilePath() { return doc.getPath(); }
            public String getSignaturePath() { return sig.getPath(); }
            public String getBackupPath() { return null; }
            public String getStorageFile() { return doc.getPath(); }
            public byte[] getDocument() { return null; }
        };
        byte[] expected = MessageDigest.getInstance("SHA-256").digest("document".getBytes());
        // The digest equals SHA-256 of the text document, the document file's content, and not of
        // the signature file.
        assertArrayEquals(expected, new WorkflowDocumentHasher().computeDocumentHash(item).digest());
        DocumentStoreCleaner.deleteDocument(item);
        // Deletion may complete after deleteDocument returns, so the test polls up to 100 times,
        // 20 ms apart (about two seconds), before asserting.
        for (int i = 0; i < 100 && (doc.exists() || sig.exists()); i++) Thread.sleep(20);
        assertFalse(doc.exists());
        assertFalse(sig.exists());
    }
}
