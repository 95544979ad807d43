package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * User certificates at login: the provisioner as the server resolves it for a request. There is
 * no licence, so it makes no certificate.
 */
class UserSignUnitProvisionerTest {

    @Test
    void makesNoCertificateWithoutLicenceButKnowsTheAutogenerateGroup() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("database.main.url", "jdbc:h2:mem:provision;DB_CLOSE_DELAY=-1");
        ConnectionPool db = ConnectionPool.open(settings, "main", "/schema.sql");
        ServerContext ctx = new ServerContext(settings, Map.of("main", db));
        try (Connection con = db.getConnection(); Statement sql = con.createStatement()) {
            sql.execute("INSERT INTO SecSignID (orgId, userIdId, secSignId, userTypeId) VALUES (1, 7, 'anna', 3), (1, 8, 'bob', 4)");
            sql.execute("INSERT INTO IdProfile (orgId, userIdId, emailAddress, firstName) VALUES (1, 7, 'anna@example.org', 'Anna')");
            sql.execute("INSERT INTO UserGroup (id, orgId, name) VALUES (50, 1, 'Autogenerate User Certificate')");
            sql.execute("INSERT INTO UserGroupMember (userGroupId, loginType) VALUES (50, 3)");
            sql.execute("INSERT INTO UserCertProfileId (serverId, email, certProfileId) VALUES (1, 'anna@example.org', 5)");
            ctx.initRequestScopedDependencyRegistry(con, null);
            UserSignUnitProvisioner provisioner = ctx.getService(UserSignUnitProvisioner.class);

            assertTrue(provisioner.belongsToAutogenerateGroup(1L, 7L, null, null));
            assertFalse(provisioner.belongsToAutogenerateGroup(1L, 8L, null, null));
            // Past the licence check it would look up sign units and the certificate service, which fail here.
            provisioner.ensureSignUnitForUser(1L, "anna", 7L, false, null, null);
        } finally {
            ctx.closeRequestScopedDependencyRegistry();
        }
    }
}
