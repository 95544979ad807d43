/*
 * Builds one H2 database and server context shared by all the tests, registers the role
 * definitions, and seeds org 1 with three users, their roles, a profile for carl and two contact
 * directories. Each test gets its service from service(), which opens a connection and a request
 * scope for a user's login session; endRequest closes both after each test. The seeded rows, and
 * the contact one test collects, stay in the shared database.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WorkflowConf;

/**
 * The address-book service and the rights rules, through the services that the hub resolves for a
 * request. User 1 is a tenant administrator; user 2 holds the SupportAccount role, which no server
 * registers.
 */
class ContactsAndRightsTest {

    private static ConnectionPool db;

    private static ServerContext ctx;

    private Connection con;

    private LoginSession session;

    @BeforeAll
    static void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("database.main.url", "jdbc:h2:mem:contacts;DB_CLOSE_DELAY=-1");
        db = ConnectionPool.open(settings, "main", "/schema.sql");
        ctx = new ServerContext(settings, Map.of("main", db));
        AbstractRoleDefinition.register(ctx, new TenantAdministratorRole(), new UserAdminRole(), new UserGroupAdminRole(),
                new UserSignatureImageEditorRole(), new SupportAccountRole(), new SamlAdminRole(), new RegistrationAuthoritySoftKeyAdminRole());
        Connection con = db.getConnection();
        // One execute runs several semicolon-separated statements. Directory 1, Work, belongs to
        // user 1 and directory 2 to user 2; entry Meyerhof has no secSignId, and carl's profile
        // shows his first name but hides his last name.
        con.createStatement().execute("INSERT INTO SecSignID (orgId, userIdId, secSignId, userTypeId) VALUES (1, 1, 'admin', 2), (1, 2, 'support', 1), (1, 3, 'carl', 1);"
                + "INSERT INTO UserRole (orgId, userId, role) VALUES (1, 1, 'Tenant Administrator'), (1, 2, 'SupportAccount');"
                + "INSERT INTO UserSetting (userId, name, \"VALUE\") VALUES (2, 'suggest_contacts_from_contact_directories', 'false');"
                + "INSERT INTO IdProfile (orgId, userIdId, emailAddress, firstName, lastName, firstNamePublic, lastNamePublic) VALUES (1, 3, 'carl@x', 'Carl', 'Secret', TRUE, FALSE);"
                + "INSERT INTO ContactDirectory (orgId, userId, name) VALUES (1, 1, 'Work'), (1, 2, 'Theirs');"
                + "INSERT INTO ContactDirEntry (contactDirectoryId, secSignId, emailAddress, lastName) VALUES (1, 'anna', NULL, 'Meyer'), (1, NULL, 'm@x', 'Meyerhof'),"
                + " (1, 'bob', 'b@x', 'Stone'), (2, 'max', 'max@x', 'Meyer'), (2, 'carl', 'carl@x', 'Theirs')");
        db.release(con);
    }

    /**
     * Opens a connection, builds a login session from the given user's SecSignID row, binds both
     * to a new request scope and resolves the service there; each call must be paired with
     * endRequest, or the scope and connection stay open.
     */
    private <T> T service(long userIdId, Class<T> type) throws Exception {
        con = db.getConnection();
        session = new LoginSession(DaoFactory.get(SecSignIdDao.class).findByUserIdId(userIdId, con));
        ctx.initRequestScopedDependencyRegistry(con, session);
        return ctx.getService(type);
    }

    @AfterEach
    void endRequest() {
        ctx.closeRequestScopedDependencyRegistry();
        db.release(con);
    }

    @Test
    void rightsComeFromTheRegisteredRolesAssigned() throws Exception {
        DataAccessChecker support = service(2, DataAccessChecker.class);
        // the SupportAccount role does not apply here and grants nothing
        assertThrows(ServiceException.class, () -> support.checkDataAccessRight("welroren.secsignid.rest.v1.SecSignId.getUserList"));
        assertFalse(support.checkDataProcessRight("no.such.right", List.of(TenantRole.TENANT_ADMIN)));
        // Ends user 2's request by hand so the next service() call opens a fresh one for user 1;
        // the @AfterEach then ends that one.
        endRequest();
        DataAccessChecker checker = service(1, DataAccessChecker.class);
        assertTrue(checker.checkDataAccessRight("welroren.secsignid.rest.v1.SecSignId.getUserList"));
        ctx.getAccessChecker().checkAccess("welroren.secsignid.rest.v1.UserGroup.getGroupList");
        ServiceException denied = assertThrows(ServiceException.class, () -> ctx.getAccessChecker().checkAccess("welroren.secsignid.rest.v1.SecSignId.blockSecSignID"));
        assertEquals(403, denied.getStatus());
        // The denial names the user's secSignId and cuts the checked name to its last two parts,
        // so "...v1.SecSignId.blockSecSignID" becomes "SecSignId.blockSecSignID".
        assertEquals("User 'admin' has not the data access right 'SecSignId.blockSecSignID'", denied.getMessage());
        // A right the definitions don't know is granted when the user holds one of the listed
        // roles, here tenant admin, and refused for an empty list.
        assertTrue(checker.checkDataProcessRight("no.such.right", List.of(TenantRole.TENANT_ADMIN)));
        assertFalse(checker.checkDataProcessRight("no.such.right", List.of()));
        session.end();
        // After session.end the same checker answers with 401, so it reads the session state on
        // each call.
        assertEquals(401, assertThrows(ServiceException.class, () -> checker.checkDataProcessRight("no.such.right", List.of(TenantRole.TENANT_ADMIN))).getStatus());
    }

    private static String lastNames(List<ContactSearchResult> results) {
        StringBuilder names = new StringBuilder();
        for (ContactSearchResult result : results) names.append(DtoMapper.entryToMap(DtoMapper.map(result, new ContactDirEntryDto())).get("lastName")).append(';');
        return names.toString();
    }

    @Test
    void searchFindsContactsInTheUsersOwnAddressBooks() throws Exception {
        ContactDirectoryService contacts = service(1, ContactDirectoryService.class);
        // The match ignores case, so "MEY" finds Meyer in user 1's directory but not max's Meyer
        // in directory 2; Meyerhof, having no secSignId, shows only in the external search.
        assertEquals("Meyer;", lastNames(contacts.searchForUser(1L, 1L, "MEY", new String[]{"lastName", "firstName"}, "lastName", true, 10L)));
        assertEquals("Meyerhof;", lastNames(contacts.searchForExternal(1L, 1L, "mey", new String[]{"lastName"}, null, true, null)));
        // With ascending false the hits for "e" come in descending last-name order: Stone before
        // Meyer.
        assertEquals("Stone;Meyer;", lastNames(contacts.searchForUser(1L, 1L, "e", new String[]{"lastName"}, "lastName", false, 5L)));
        assertEquals(400, assertThrows(ServiceException.class, () -> contacts.searchForUser(1L, 1L, "m", new String[]{"last name"}, null, true, null)).getStatus());
        // With 3 as the second id, a user who owns no directory, the search gives an empty list
        // rather than an error.
        assertEquals(List.of(), contacts.searchForUser(1L, 3L, "m", new String[]{"lastName"}, null, true, null));
    }

    @Test
    void collectedContactIsInsertedFromTheProfileThenUpdated() throws Exception {
        ContactDirectoryService contacts = service(1, ContactDirectoryService.class);
        Contact contact = new Contact();
        contact.setEmailAddress("carl@x");
        // The first collect adds carl@x to user 1's directory "Gesammelte Adressen", taking
        // secSignId carl and first name Carl from the profile; the last name stays null because
        // the profile marks it not public.
        contacts.collectContact(contact, 1L, 1L);
        Contact again = new Contact();
        again.setEmailAddress("carl@x");
        again.setDepartment("Sales");
        // The second collect updates that same row with the department, as the single row read
        // below shows.
        contacts.collectContact(again, 1L, 1L);
        try (ResultSet rs = con.createStatement().executeQuery("SELECT d.name, e.secSignId, e.firstName, e.lastName, e.department FROM ContactDirEntry e"
                + " JOIN ContactDirectory d ON d.id = e.contactDirectoryId WHERE d.userId = 1 AND e.emailAddress = 'carl@x'")) {
            assertTrue(rs.next());
            assertEquals("Gesammelte Adressen carl Carl null Sales", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5));
            assertFalse(rs.next());
        }
        // User 2's own entry for carl keeps its last name, so collecting changes only user 1's
        // directories.
        try (ResultSet rs = con.createStatement().executeQuery("SELECT lastName FROM ContactDirEntry WHERE contactDirectoryId = 2 AND secSignId = 'carl'")) {
            assertTrue(rs.next());
            assertEquals("Theirs", rs.getString(1));
        }
    }

    @Test
    void theUsersSettingTakesTheAddressBookOutOfTheSearchScopes() throws Exception {
        // An anonymous subclass turns all three search scopes on by overriding their getters,
        // since the class has no setters for those flags.
        WorkflowConf all = new WorkflowConf() {
            public boolean isTenantSearchEnabled() { return true; }
            public boolean isContingentSearchEnabled() { return true; }
            public boolean isAddressbookSearchEnabled() { return true; }
        };
        ContactDirectoryService contacts = service(2, ContactDirectoryService.class);
        assertEquals(List.of(SearchScope.TENANT, SearchScope.CONTINGENT, SearchScope.ADDRESSBOOK), contacts.getSearchScopes(1L, 1L, all));
        // The session belongs to user 2 in both calls, yet ADDRESSBOOK drops only when user 2,
        // whose setting stops suggestions from contact directories, is the second argument; a null
        // config gives no scopes.
        assertEquals(List.of(SearchScope.TENANT, SearchScope.CONTINGENT), contacts.getSearchScopes(1L, 2L, all));
        assertEquals(List.of(), contacts.getSearchScopes(1L, 1L, null));
    }
}
