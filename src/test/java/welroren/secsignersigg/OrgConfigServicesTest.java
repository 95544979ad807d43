/*
 * Tests the org config inheritance rules and the config services built on them, each against a
 * server started afresh for every test. start() gives each run its own pair of in-memory databases
 * by adding System.nanoTime() to the URLs. It then starts the server, takes one main-database
 * connection, opens a request-scoped registry on it without a login session, resolves
 * OrgInheritanceService, and adds orgs 2 and 3 under parent 1. stop() undoes these steps in
 * reverse order. The helpers rights(), sql() and count() all run on that same connection, so rows
 * a test writes are visible to the services it calls.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.bo.OrgInheritConfig;
import welroren.bo.SigAnnotation;
import welroren.secsignerext.*;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SmsProvConfig;
import welroren.workflow.bo.WorkflowConf;

/**
 * The org config inheritance and the config services, resolved per request as the server joins them.
 */
class OrgConfigServicesTest {

    /**
     * Fully qualified method names that isConfigAllowed and isActionAllowed take as keys.
     */
    private static final String SMS_WRITE = "welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings";
    private static final String INVITE = "welroren.secsignid.rest.v1.SignUp.sendSignUpInvite";

    private ServerStart server;
    private Connection con;
    /**
     * Resolved once per test, inside the registry that start() opens.
     */
    private OrgInheritanceService inheritance;

    @BeforeEach
    void start() throws Exception {
        Properties settings = new Properties();
        // The nanoTime suffix gives each test differently named databases, so rows kept by
        // DB_CLOSE_DELAY=-1 from an earlier test are not seen here.
        settings.setProperty("database.main.url", "jdbc:h2:mem:orgcfg" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        settings.setProperty("database.portaldb.url", "jdbc:h2:mem:orgcfgp" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        settings.setProperty("features.sealing", "true");
        settings.setProperty("sms.senderNameOrNmbr", "Imported");
        server = new ServerStart(settings);
        server.start();
        con = server.mainDatabase.getConnection();
        // No login session is passed, so the services run without a logged-in user.
        server.hub.initRequestScopedDependencyRegistry(con, null);
        inheritance = server.hub.getService(OrgInheritanceService.class);
        // org 1 has the tenants 2 and 3
        sql("INSERT INTO Org (id, parentId) VALUES (2, 1), (3, 1)");
    }

    @AfterEach
    void stop() {
        server.hub.closeRequestScopedDependencyRegistry();
        server.mainDatabase.release(con);
        server.stop();
    }

    @Test
    void theStartRegistersAProviderForEachConfigTypeOnce() {
        // The server start has already registered the handlers, so registering them a second time
        // is expected to throw ExtensionException.
        assertThrows(ExtensionException.class, OrgInheritanceService::registerHandlers);
    }

    @Test
    void aTenantReadsTheParentsItsOwnOrTheDefaultConfigByItsRights() throws Exception {
        Map<Long, String> senders = Map.of(1L, "P", 2L, "T");
        // The getter has configs only for org 1 (sender P) and tenant 2 (sender T). For org 3 it
        // returns null, which lets the cases show when the parent's config or the default is used.
        Function<OrgId, SmsProvConfig> getter = org -> senders.containsKey(org.getOrgId()) ? sms(org.getOrgId(), senders.get(org.getOrgId())) : null;
        // rights (null: no row, the default: inherited, read-only) -> sender seen by tenant 2 (own "T") and tenant 3 (none)
        Object[][] cases = {{null, "P", "P"}, {3L, "T", "P"}, {2L, "T", null}, {0L, null, null}};
        // c[0] is the rights mode inserted for both tenants. c[1] is the sender that tenant 2
        // should see and c[2] the one tenant 3 should see. For example, mode 3 shows tenant 2 its
        // own T and tenant 3 the parent's P, mode 2 leaves tenant 3 with no sender, and mode 0
        // gives no sender to either tenant.
        for (Object[] c : cases) {
            // Clears the rights of the previous case; otherwise the new insert would sit beside
            // the old rows.
            sql("DELETE FROM OrgInheritConfig");
            for (long tenant = 2; tenant <= 3; tenant++) {
                if (c[0] != null) rights(tenant, ConfigType.SMS_PROVIDER_CONFIG, (Long) c[0], false, false);
                SmsProvConfig seen = inheritance.getConfigValue(tenant, ConfigType.SMS_PROVIDER_CONFIG, getter, con);
                // c[(int) tenant - 1] selects c[1] for tenant 2 and c[2] for tenant 3.
                assertEquals(c[(int) tenant - 1], seen.getSenderNameOrNmbr(), "rights " + c[0] + ", tenant " + tenant);
                // The returned config always carries the asking tenant's org id, even when its
                // values come from the parent or from the default.
                assertEquals(tenant, seen.getOrgId());
            }
        }
        sql("DELETE FROM OrgInheritConfig");
        // With FIELD_INHERITED, the row that follows overrides only the senderNameOrNmbr field for
        // tenant 3, so the tenant reads F.
        rights(3, ConfigType.SMS_PROVIDER_CONFIG, ConfigRights.FIELD_INHERITED, false, false);
        sql("INSERT INTO OrgInheritConfig (orgId, configName, dataproc, \"VALUE\") VALUES (3, 'SmsProviderConfig', 'SmsProvConfig.senderNameOrNmbr', 'F')");
        assertEquals("F", inheritance.getConfigValue(3L, ConfigType.SMS_PROVIDER_CONFIG, getter, con).getSenderNameOrNmbr());
        // The field override on tenant 3 leaves the parent's own config unchanged.
        assertEquals("P", inheritance.getConfigValue(1L, ConfigType.SMS_PROVIDER_CONFIG, getter, con).getSenderNameOrNmbr());
    }

    @Test
    void smsConfigIsImportedOnceAndATenantsFirstWriteCopiesItsParentsConfig() throws Exception {
        SmsProvConfService service = server.hub.getService(SmsProvConfService.class);
        service.importSmsProvConfigFromProperties();
        // The second import adds nothing, so the table still holds one row.
        service.importSmsProvConfigFromProperties();
        assertEquals(1, count("SmsProvConfig"));
        // The config is built with a null org id, and the org is passed separately to
        // saveSmsProvConfig.
        SmsProvConfig parent = sms(null, "Parent");
        parent.setNexmoApiKey("key");
        service.saveSmsProvConfig(parent, 1L);
        assertEquals("key", service.getSmsProvConfig(1L).getNexmoApiKey());

        // default rights: the tenant reads its parent's config and may not change it
        assertEquals("Parent", service.getDefaultSender(2L));
        // With no rights row, the tenant's save is rejected with ConfigRuntimeException.
        assertThrows(ConfigRuntimeException.class, () -> service.saveSmsProvConfig(sms(null, "Tenant"), 2L));

        // INHERITED | MODIFIABLE lets tenant 2 write. Its first save creates its own row, which
        // raises the count from 1 to 2 and leaves the parent's row as it was.
        rights(2, ConfigType.SMS_PROVIDER_CONFIG, ConfigRights.INHERITED | ConfigRights.MODIFIABLE, false, false);
        service.saveSmsProvConfig(sms(null, "Tenant"), 2L);
        assertEquals(2, count("SmsProvConfig"));
        assertEquals("Tenant", service.getDefaultSender(2L));
        assertNull(service.getSmsProvConfig(2L).getNexmoApiKey(), "the copy's fields that the save leaves out are cleared");
        assertEquals("Parent", service.getDefaultSender(1L));
        // After the first write, the tenant's rights row records that it has its own config.
        assertTrue(ConfigRights.of(DaoFactory.get(OrgInheritConfigDao.class).findByOrgIdAndType(2L, ConfigType.SMS_PROVIDER_CONFIG, con)).hasOwnConfig());
        // Deletes only tenant 2's own row and returns a count of 1.
        assertEquals(1, service.deleteSmsProvConfig(2L));
    }

    @Test
    void theParentOrgSetsItsTenantsRightsAndActions() throws Exception {
        // Before the update, parent org 1 may call the SMS write but tenant 2 may not, and tenant
        // 2 may send invites.
        assertTrue(OrgInheritanceService.isConfigAllowed(SMS_WRITE, 1L, con));
        assertFalse(OrgInheritanceService.isConfigAllowed(SMS_WRITE, 2L, con));
        assertTrue(OrgInheritanceService.isActionAllowed(INVITE, 2L, con));

        // The rights row sets both flags passed to row() to true, together with a SIGNUP action
        // flag of true. After the update the asserts expect the SMS write to be allowed and the
        // invite to be refused.
        inheritance.updateTenantConfig(2L, List.of(ConfigRights.of(row(2, ConfigType.SMS_PROVIDER_CONFIG, ConfigRights.INHERITED, true, true))),
                List.of(new ConfigActionUpdate(SignUpType.SIGNUP, true)), con);
        assertTrue(OrgInheritanceService.isConfigAllowed(SMS_WRITE, 2L, con));
        assertFalse(OrgInheritanceService.isActionAllowed(INVITE, 2L, con));

        // Org 1 gets SIGNUP rights and an action of its own. Copying from org 2 to org 3 is
        // refused, while copying from org 1 to its tenant 3 succeeds.
        rights(1, ConfigType.SIGNUP_CONFIG, ConfigRights.INHERITED, false, false);
        DaoFactory.get(OrgInheritActionDao.class).insertAction(1L, SignUpType.SIGNUP, false, con);
        assertThrows(ServiceException.class, () -> inheritance.copyConfigToTenant(2L, 3L, con));
        inheritance.copyConfigToTenant(1L, 3L, con);
        // org += 2 visits only orgs 1 and 3, the source and the target of the copy.
        for (long org = 1; org <= 3; org += 2) {
            assertNotNull(DaoFactory.get(OrgInheritConfigDao.class).findByOrgIdAndType(org, ConfigType.SIGNUP_CONFIG, con), "org " + org);
            assertNotNull(DaoFactory.get(OrgInheritActionDao.class).findByOrgIdAndType(org, SignUpType.SIGNUP, con), "org " + org);
        }
    }

    @Test
    void aModifiableTenantsFirstWriteOfAnInheritedRowWorksOnItsCopyAndNoWriteByIdReachesAnotherOrgsRow() throws Exception {
        // Parent org 1 owns annotations 10 and 11, and both tenants get modifiable inherited
        // rights to them.
        sql("INSERT INTO SigAnnotation (id, orgId) VALUES (10, 1), (11, 1)");
        for (long tenant = 2; tenant <= 3; tenant++) {
            rights(tenant, ConfigType.SIGNATURE_ANNOTATION_CONFIG, ConfigRights.INHERITED | ConfigRights.MODIFIABLE, false, false);
        }
        SigAnnotation icon = new SigAnnotation();
        icon.setSignerIconImage(new byte[] {1});
        // Tenant 2 writes by the parent's id 10 and the call returns 1. The counts below show that
        // tenant 2 now has copies of both parent rows, one of them with the image, while the
        // parent's row keeps no image.
        assertEquals(1, inheritance.updateConfigById(2L, 10L, icon, ConfigType.SIGNATURE_ANNOTATION_CONFIG, con));
        // Tenant 3 deletes by the parent's id 11. It ends with a single row, its copy of 10, and
        // the parent still has both of its rows.
        inheritance.deleteConfigById(11L, 3L, ConfigType.SIGNATURE_ANNOTATION_CONFIG, con);
        // with their own copies the tenants change no row of their parent, nor org 1 one of org 4
        sql("INSERT INTO SigAnnotation (id, orgId) VALUES (20, 4), (21, 4)");
        // Once tenant 2 has its own copies, a write by the parent's id 11 changes nothing and
        // returns 0.
        assertEquals(0, inheritance.updateConfigById(2L, 11L, icon, ConfigType.SIGNATURE_ANNOTATION_CONFIG, con));
        inheritance.deleteConfigById(10L, 3L, ConfigType.SIGNATURE_ANNOTATION_CONFIG, con);
        SigAnnotation ofOrg4 = new SigAnnotation();
        ofOrg4.setId(21L);
        // Org 1 can neither delete nor update rows of org 4 by id; both calls return 0.
        assertEquals(0, inheritance.deleteConfigPattern(1L, ConfigType.SIGNATURE_ANNOTATION_CONFIG, ofOrg4, con));
        SigAnnotation org1Icon = new SigAnnotation();
        org1Icon.setSignerIconImage(new byte[] {2});
        assertEquals(0, inheritance.updateConfigById(1L, 20L, org1Icon, ConfigType.SIGNATURE_ANNOTATION_CONFIG, con));
        // Final state: org 4 has 2 untouched rows, org 1 has 2 rows without an image, tenant 2 has
        // 2 copies of which 1 has the image, and tenant 3 has 1 copy left.
        assertEquals(2, count("SigAnnotation WHERE orgId = 4 AND signerIconImg IS NULL"));
        assertEquals(2, count("SigAnnotation WHERE orgId = 1 AND signerIconImg IS NULL"));
        assertEquals(1, count("SigAnnotation WHERE orgId = 2 AND signerIconImg IS NOT NULL"));
        assertEquals(2, count("SigAnnotation WHERE orgId = 2"));
        assertEquals(1, count("SigAnnotation WHERE orgId = 3"));
    }

    @Test
    void signUpConfsAreSavedListedAndDeletedWithTheirItems() throws Exception {
        SignUpConfService service = server.hub.getService(SignUpConfService.class);
        // An unknown use case string is rejected with status 400.
        assertEquals(400, assertThrows(ServiceException.class, () -> SignUpConfService.usecaseFromString("none")).getStatus());
        // Before any conf has been saved, the public conf reports path 0.
        assertEquals(0L, service.getPublicSignUpConf(1L).getPubSignUpPath());

        // The group list has three entries with spaces around some of them, and saving it creates
        // three SignUpItem rows (checked below).
        SignUpConf login = signUp(0L, "gt_1, 5 ,Staff");
        // The save gives login an id, which the later lookups use.
        service.saveSignUpConf(login, null, 1L);
        SignUpConf pub = signUp(1L, null);
        service.saveSignUpConf(pub, null, 1L);
        assertEquals(3, count("SignUpItem WHERE signUpConfId = " + login.getId()));
        // The conf saved with path 1 is returned as the public one. After pub is saved again with
        // path 0, the call returns login.
        assertEquals(pub.getId(), service.getPublicSignUpConf(1L).getId());
        pub.setPubSignUpPath(0L);
        service.saveSignUpConf(pub, null, 1L);
        assertEquals(login.getId(), service.getPublicSignUpConf(1L).getId());
        assertEquals(2, service.getSignUpConfs(0, 1L).size());
        assertEquals(login.getUserGroupIds(), service.getSignUpConf(login.getId(), 1L).getUserGroupIds());
        assertThrows(ServiceException.class, () -> service.getSignUpConf(99L, 1L));

        service.deleteSignUpConf(pub.getId(), 1L);
        assertEquals(1, service.getSignUpConfs(0, 1L).size());
        // Only login is left, so deleteAllSignUpConfs returns 1 and its items go with it.
        assertEquals(1, service.deleteAllSignUpConfs(1L));
        assertEquals(0, count("SignUpItem"));

        // the config of org 4 keeps its items when org 1 saves or deletes it by its id
        sql("INSERT INTO SignUpConf (id, orgId, usecase, pubSignUpPath) VALUES (50, 4, 0, 0)", "INSERT INTO SignUpItem (signUpConfId, name) VALUES (50, 'x')");
        SignUpConf ofOrg4 = signUp(0L, null);
        ofOrg4.setId(50L);
        // Org 1 saves conf 50 of org 4 without an error, and the count below shows that org 4's
        // item survives.
        service.saveSignUpConf(ofOrg4, null, 1L);
        // Deleting another org's conf by its id throws ExtensionException.
        assertThrows(ExtensionException.class, () -> service.deleteSignUpConf(50L, 1L));
        assertEquals(1, count("SignUpItem WHERE signUpConfId = 50"));
    }

    @Test
    void signUpGroupsComeFromTemplatesIdsNamesAndLoginTypesMappedToTheTenant() throws Exception {
        SignUpConfService service = server.hub.getService(SignUpConfService.class);
        sql("INSERT INTO UserGroup (id, orgId, name) VALUES (10, 1, 'A'), (11, 1, 'Staff'), (12, 2, 'A')",
                "INSERT INTO GroupTemplate (id, orgId) VALUES (1, 1)", "INSERT INTO GroupTemplateMember (templateId, userGroupId) VALUES (1, 10)",
                "INSERT INTO LoginType (id) VALUES (2)", "INSERT INTO UserGroupMember (userGroupId, loginType) VALUES (11, 2)");
        SignUpConf conf = signUp(0L, "gt_1, 5 ,Staff,gt_x");
        conf.setOrgId(1L);
        // gt_1 expands to template 1's member 10, the number 5 is kept although no group 5 exists,
        // Staff resolves to 11 by name, and gt_x is dropped, which gives {10, 5, 11}.
        assertEquals(Set.of(10L, 5L, 11L), service.getUserGroupIds(conf));
        conf.setLoginTypeIds("2");
        // Login type 2 maps to group 11 through UserGroupMember.
        assertEquals(Set.of(11L), service.getLoginTypeUserGroupIds(conf));
        assertTrue(SignUpConfService.isLoginTypeAllowed(conf, "x"));
        conf.setLoginTypeIds("7");
        assertFalse(SignUpConfService.isLoginTypeAllowed(conf, "x"));
        // While the ids are set to 7, the type x is refused but an empty login type is still
        // allowed.
        assertTrue(SignUpConfService.isLoginTypeAllowed(conf, ""));

        // a tenant's groups are its groups of the same names; "11" (Staff) has none in tenant 2
        SignUpConf tenantConf = signUp(0L, "gt_1,11");
        tenantConf.setOrgId(2L);
        // gt_1 resolves to group 10 (A), which maps to tenant 2's group A with id 12. Group 11 has
        // no match and is dropped, which leaves "12".
        assertEquals("12", service.mapUserGroupIds(tenantConf).getUserGroupIds());
        // For org 1 itself, each id maps to itself.
        assertEquals(Set.of(10L, 11L), inheritance.mapUserGroupIds(Set.of(10L, 11L), 1L, con));
    }

    @Test
    void workflowConfigIsSavedDowngradedByTheServerAndPropagatedToTheSchedules() throws Exception {
        WorkflowConfigServiceImpl service = server.hub.getService(WorkflowConfigServiceImpl.class);
        // Starts from the stored conf with id 1, changes four fields and saves it for org 1.
        WorkflowConf conf = WorkflowConfBo.findById(1L);
        conf.setDeleteFinishedWorkflowsAfter(30);
        conf.setCertValidation(true);
        conf.setTimestampEnabled(true);
        conf.setSignDocuments(true);
        service.saveConfig(conf, 1L);
        service.setSetting("fixed_signature_image_enabled", "true", 1L);
        // The second setSetting overwrites the first, so the last value is the one read back.
        service.setSetting("fixed_signature_image_enabled", "false", 1L);
        assertEquals("false", service.getSetting("fixed_signature_image_enabled", 1L));

        // loadConfig keeps the stored certValidation true, while the test expects getConfig to
        // return all four flags as false.
        WorkflowConf raw = service.loadConfig(1L);
        assertEquals(true, field(raw, "certValidation"));
        WorkflowConf effective = service.getConfig(1L);
        for (String downgraded : new String[] {"certValidation", "certRevocationCheck", "timestampEnabled", "signDocuments"}) {
            assertEquals(false, field(effective, downgraded), downgraded);
        }

        // tenant 2 has its own config (0 days); tenant 3 has none and sees its parent's 30 days
        service.saveConfig(WorkflowConfBo.findById(2L), 2L);
        String job = "'" + DeleteOldWorkflowsJob.class.getName() + "', 'wf'";
        // The schedules of orgs 1 and 3 start as stopped, and tenant 2's starts as started.
        sql("INSERT INTO OrgSchedule (orgId, jobName, scheduleName, started) VALUES (1, " + job + ", FALSE), (2, " + job + ", TRUE), (3, " + job + ", FALSE)");
        service.propagateConfig(1L);
        // After propagation, orgs 1 and 3 are started. Since only two rows are started in all,
        // tenant 2's schedule, which is based on its own config, is no longer started.
        assertEquals(2, count("OrgSchedule WHERE started AND orgId IN (1, 3)"));
        assertEquals(2, count("OrgSchedule WHERE started"));
        assertEquals(2, service.refreshConfigs(1L), "the cached configs of org 1 and tenant 2");
        // Reopens the request scope so the service is resolved anew before tenant 3's config is
        // read. Tenant 3 has no config of its own and shows the parent's 30 days.
        server.hub.closeRequestScopedDependencyRegistry();
        server.hub.initRequestScopedDependencyRegistry(con, null);
        assertEquals(30, server.hub.getService(WorkflowConfigServiceImpl.class).getConfig(3L).getDeleteFinishedWorkflowsAfter());
    }

    /**
     * Builds a config with only the org id and the sender set; the tests use sender values to tell
     * which org's config is seen.
     */
    private static SmsProvConfig sms(Long orgId, String sender) {
        SmsProvConfig config = new SmsProvConfig();
        config.setOrgId(orgId);
        config.setSenderNameOrNmbr(sender);
        return config;
    }

    private static SignUpConf signUp(long pubSignUpPath, String groups) {
        SignUpConf conf = new SignUpConf();
        conf.setUsecase(0L);
        conf.setPubSignUpPath(pubSignUpPath);
        conf.setUserGroupIds(groups);
        return conf;
    }

    /**
     * Builds a rights row named by the type's label. The read flag goes to pageScheme and the
     * write flag to devFlag.
     */
    private static OrgInheritConfig row(long orgId, ConfigType type, long mode, boolean read, boolean write) {
        OrgInheritConfig row = new OrgInheritConfig();
        row.setOrgId(orgId);
        row.setConfigName(type.getLabel());
        row.setInheritMode(mode);
        row.setPageScheme(read);
        row.setDevFlag(write);
        return row;
    }

    /**
     * Inserts through the DAO on the test's connection, so the services see the row at once.
     */
    private void rights(long orgId, ConfigType type, long mode, boolean read, boolean write) throws Exception {
        DaoFactory.get(OrgInheritConfigDao.class).insert(row(orgId, type, mode, read, write), con);
    }

    /**
     * Runs the statements in order on one Statement, which is closed even when one of them fails.
     */
    private void sql(String... statements) throws Exception {
        try (Statement stmt = con.createStatement()) {
            for (String statement : statements) stmt.execute(statement);
        }
    }

    /**
     * The argument is placed after FROM and may carry a WHERE clause, as in count("SigAnnotation
     * WHERE orgId = 2").
     */
    private long count(String tableAndCondition) throws Exception {
        try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + tableAndCondition)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Reads a field of the bean by reflection. getDeclaredField finds only fields declared by the
     * bean's own class, not inherited ones.
     */
    private static Object field(Object bean, String name) throws Exception {
        Field field = bean.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(bean);
    }
}
