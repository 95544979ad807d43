/*
 * Runs user searches as members of org 1 against an H2 in-memory database and an in-memory LDAP
 * server. The database is filled once with ids, profiles, address book entries, external users and
 * groups of two orgs, and the org's LdapConnector row points at the LDAP server. Each test gets
 * UserSearchImpl from the ServerContext after search opens a request-scoped registry with a pooled
 * connection and a LoginSession. endRequest closes that registry and releases the connection after
 * every test. The assertions require results limited to the searcher's org, address book and
 * directory, in the listed order.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The signer search of a user of org 1 (user 1; for the groups user 2), resolved through the hub for
 * a request; the org's LDAP directory is an in-memory server.
 */
class UserSearchTest {

    /**
     * Shared by all tests. DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive between
     * connections for the whole JVM.
     */
    private static ConnectionPool db;

    private static ServerContext ctx;

    private static InMemoryDirectoryServer ldap;

    /**
     * The connection of the current request: set by search and released by endRequest.
     */
    private Connection con;

    @BeforeAll
    static void setUp() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // Without a schema the in-memory server accepts the entries below without schema checks.
        config.setSchema(null);
        // Port 0 on the loopback address lets the listener pick a free port, which is read back
        // for the connector URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        ldap.add("dn: dc=example,dc=org", "objectClass: top", "objectClass: domain", "dc: example");
        // Of the two people, only uid=mmiller matches the text mi. cn=Managers is the group that
        // the text man finds.
        ldap.add("dn: uid=mmiller,dc=example,dc=org", "objectClass: person", "uid: mmiller", "cn: Mia Miller", "givenName: Mia", "sn: Miller", "mail: mia@example.org");
        ldap.add("dn: uid=bob,dc=example,dc=org", "objectClass: person", "uid: bob", "cn: Bob Stone", "sn: Stone", "mail: bob@example.org");
        ldap.add("dn: cn=Managers,dc=example,dc=org", "objectClass: groupOfNames", "cn: Managers");
        Properties settings = new Properties();
        settings.setProperty("database.main.url", "jdbc:h2:mem:search;DB_CLOSE_DELAY=-1");
        db = ConnectionPool.open(settings, "main", "/schema.sql");
        ctx = new ServerContext(settings, Map.of("main", db));
        Connection con = db.getConnection();
        // Org 2 gets rows whose names also match the search texts (max.other, mx@ext, Mafia,
        // Maine), so the assertions can show that org 1 searches leave them out. The id of
        // userIdId 4 has no IdProfile row.
        con.createStatement().execute("INSERT INTO SecSignID (orgId, userIdId, secSignId, userTypeId) VALUES (1, 1, 'me', 1), (1, 2, 'mark.m', 1), (2, 3, 'max.other', 1), (1, 4, 'moe', 1);"
                + "INSERT INTO IdProfile (orgId, userIdId, firstName, lastName, emailAddress) VALUES (1, 1, 'I', 'Me', 'me@x'), (1, 2, 'Mark', 'Moss', 'mark@x'), (2, 3, 'Max', 'Other', 'max@x');"
                + "INSERT INTO ContactDirectory (orgId, userId, name) VALUES (1, 1, 'Work');"
                + "INSERT INTO ContactDirEntry (contactDirectoryId, secSignId, emailAddress, firstName, lastName) VALUES (1, 'mark.m', 'mark@work', 'Mark', 'Moss'), (1, NULL, 'mona@ext', 'Mona', 'Lisa');"
                + "INSERT INTO ExternalUser (orgId, emailAddress, firstName, lastName) VALUES (1, 'mo@ext', 'Mo', 'Ext'), (2, 'mx@ext', 'Mx', 'Other');"
                + "INSERT INTO UserGroup (orgId, name) VALUES (1, 'Marketing'), (2, 'Mafia');"
                + "INSERT INTO ExtUserGroup (orgId, name) VALUES (1, 'Mainz'), (2, 'Maine');"
                + "INSERT INTO LdapConnector (orgId, type, url) VALUES (1, 14, 'ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=example,dc=org');"
                + "INSERT INTO ExtLdapDir (orgId, connectorId, keyAttribute) VALUES (1, 1, 'uid')");
        db.release(con);
    }

    @AfterAll
    static void tearDown() {
        ldap.shutDown(true);
    }

    private UserSearch search(SessionManager session) throws Exception {
        con = db.getConnection();
        // The registry must be opened before getService, so the resolved service works on this
        // request's connection and session.
        ctx.initRequestScopedDependencyRegistry(con, session);
        return ctx.getService(UserSearchImpl.class);
    }

    private UserSearch search(long userIdId) throws Exception {
        Connection lookup = db.getConnection();
        try {
            // Looks up the user's SecSignID on a second connection, which is released at once, and
            // logs in as it.
            return search(new LoginSession(DaoFactory.get(SecSignIdDao.class).findByUserIdId(userIdId, lookup)));
        } finally {
            db.release(lookup);
        }
    }

    @AfterEach
    void endRequest() {
        // Runs after every test. A test may also call it itself to end one request before starting
        // another as a different user.
        ctx.closeRequestScopedDependencyRegistry();
        db.release(con);
    }

    @Test
    void secSignIdsAndExternalUsersAreFoundInTheAddressBookAndTheOrgOnly() throws Exception {
        UserSearch users = search(1L);
        Map<String, Map<String, Object>> ids = users.searchSecSignIds("m", "lastName", List.of(SearchCategory.ADDRESSBOOK, SearchCategory.TENANT));
        // The expected order is the search's own and not the insertion order. The org 2 id is
        // absent.
        assertEquals(List.of("mark.m", "moe", "me"), List.copyOf(ids.keySet()), "moe has no profile");
        // The address book hit carries its directory, Work, as the entry's origin.
        assertEquals("Work", ((Map<?, ?>) ids.get("mark.m").get("origin")).get("name"));
        Map<String, Map<String, Object>> external = users.searchExternalUsers("m", null, List.of(SearchCategory.ADDRESSBOOK, SearchCategory.TENANT));
        // The two address book entries (one of them without a SecSignID) come before the org's
        // external user. The org 2 external user is absent.
        assertEquals(List.of("mark@work", "mona@ext", "mo@ext"), List.copyOf(external.keySet()));
        assertEquals(3, external.get("mo@ext").get("typeid"));
        endRequest();
        users = search(2L); // user 2 of org 1: the groups are those of his org, not of org 2
        // MA matches regardless of case. Mafia is left out because it belongs to org 2.
        assertEquals(List.of("Marketing"), List.copyOf(users.searchLocalUserGroups("MA", "name").keySet()));
        // Mainz of org 1 is found, Maine of org 2 is not.
        assertEquals(List.of("Mainz"), List.copyOf(users.searchExtUserGroups("mai", null).keySet()));
    }

    @Test
    void directoryUsersAndGroupsComeFromTheOrgsLdapServer() throws Exception {
        UserSearch users = search(1L);
        Map<String, Map<String, Object>> found = users.searchLdapUsers("mi", null);
        assertEquals(List.of("mmiller"), List.copyOf(found.keySet()));
        assertEquals("Mia Miller", found.get("mmiller").get("cn"));
        assertEquals("mia@example.org", found.get("mmiller").get("emailaddress"));
        assertEquals(1001, found.get("mmiller").get("typeid"));
        assertEquals(List.of("Managers"), List.copyOf(users.searchExtUserGroups("man", null).keySet()));
        // Changes the connector's type through this request's own connection, and then restores 14
        // so that later searches see the original row.
        con.createStatement().execute("UPDATE LdapConnector SET type = 3");
        assertTrue(users.searchExtUserGroups("man", null).isEmpty(), "the group search asks connectors of type 14 only");
        con.createStatement().execute("UPDATE LdapConnector SET type = 14");
        // With the search text bo, the entry for bob is ranked ahead of abbo, whatever keys the
        // two entries carry in the map passed in.
        Map<String, Object> sorted = users.sortUsers("bo", Map.of("a", users.buildUserEntry(true, "abbo", null, new welroren.user.bo.IdProfile()),
                "b", users.buildUserEntry(true, "bob", null, new welroren.user.bo.IdProfile())));
        assertEquals(List.of("bob", "abbo"), List.copyOf(sorted.keySet()));
    }
}
