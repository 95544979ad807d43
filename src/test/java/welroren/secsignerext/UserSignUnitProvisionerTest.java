package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.csm.CsmStandIn;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;

/**
 * User certificates at login: the provisioner as the server resolves it for a request. There is
 * no licence, so it makes no certificate itself; behind the licence check its own methods make
 * them with the server's internal CA (root sign unit of server 1) and at the D-Trust CSM stand-in.
 */
class UserSignUnitProvisionerTest {

    private static ConnectionPool db;

    private static ServerContext ctx;

    /**
     * Issued certificates are verified against this root's public key.
     */
    private static X509Certificate rootCert;

    private static HttpServer csm;

    @BeforeAll
    static void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("database.main.url", "jdbc:h2:mem:provision;DB_CLOSE_DELAY=-1");
        db = ConnectionPool.open(settings, "main", "/schema.sql");
        ctx = new ServerContext(settings, Map.of("main", db));
        csm = CsmStandIn.start(0);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rootKey = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Server Root");
        // Self-signed with serial 1, valid from now for one day (86400000 ms).
        rootCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, rootKey.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey.getPrivate())));
        try (Connection con = db.getConnection(); Statement sql = con.createStatement()) {
            SoftSignUnit root = new SoftSignUnit();
            root.setOrgId(1L);
            root.setKeyStore(SoftSignUnitSession.store(rootKey.getPrivate(), rootCert, null));
            DaoFactory.get(SoftSignUnitRepository.class).insert(root, con);
            // userIdId 7 and 8 differ in userTypeId (3 and 4). belongsToAutogenerateGroup accepts
            // 7 and rejects 8, and the group member row below has loginType 3.
            sql.execute("INSERT INTO SecSignID (orgId, userIdId, secSignId, userTypeId) VALUES (1, 7, 'anna', 3), (1, 8, 'bob', 4)");
            // Profile 9 has a NULL last name and no SecSignID. It is used only by the common-name
            // test.
            sql.execute("INSERT INTO IdProfile (orgId, userIdId, emailAddress, firstName, lastName, companyName, country)"
                    + " VALUES (1, 7, 'anna@example.org', 'Anna', 'Meier', 'Acme', 'DE'), (1, 9, 'carl@example.org', 'Carl', NULL, 'Acme', 'DE')");
            sql.execute("INSERT INTO UserGroup (id, orgId, name) VALUES (50, 1, 'Autogenerate User Certificate')");
            sql.execute("INSERT INTO UserGroupMember (userGroupId, loginType) VALUES (50, 3)");
            // Maps the e-mail of profile 7 to certificate profile 5 on server 1.
            sql.execute("INSERT INTO UserCertProfileId (serverId, email, certProfileId) VALUES (1, 'anna@example.org', 5)");
            // Profile 5 gives 1024-bit keys and profile 6 gives 1536-bit keys, which the tests
            // check through the modulus length.
            sql.execute("INSERT INTO CertProfile (id, signType, keyLength) VALUES (5, 1, 1024), (6, 6, 1536)");
            // The root unit is both the active soft sign unit of server 1 and the CSM row's sign
            // unit.
            sql.execute("INSERT INTO ActiveSoftSign (serverId, signUnitId) VALUES (1, " + root.getId() + ")");
            sql.execute("INSERT INTO CertServiceMgr (serverId, active, signUnitId, url, policyId, secret, pin) VALUES (1, TRUE, "
                    + root.getId() + ", 'http://127.0.0.1:" + csm.getAddress().getPort() + "/csm', 'p1', 's', '1234')");
        }
    }

    @AfterAll
    static void tearDown() {
        csm.stop(0);
    }

    private static String subject(X509Certificate cert) {
        return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString();
    }

    @Test
    void theInternalCaMakesAndRegistersTheSoftKeyBehindTheLicenceCheck() throws Exception {
        try (Connection con = db.getConnection()) {
            ctx.initRequestScopedDependencyRegistry(con, null);
            UserSignUnitProvisioner provisioner = ctx.getService(UserSignUnitProvisioner.class);
            SignUnitRepository units = ctx.getService(SignUnitRepository.class);
            assertTrue(provisioner.belongsToAutogenerateGroup(1L, 7L, null, null));
            assertFalse(provisioner.belongsToAutogenerateGroup(1L, 8L, null, null));
            provisioner.ensureSignUnitForUser(1L, "anna", 7L, false, null, null);
            assertEquals(List.of(), units.findSuitable(7L, 1L, false), "no licence: nothing made");

            IdProfile anna = DaoFactory.getDao(IdProfileDao.class).find(7L, con);
            GeneratedKey key = provisioner.createSoftKeyCertificate(1L, "anna", anna, 5L);
            X509Certificate cert = SoftSignUnitSession.x509(key.getCertificate());
            // Subject order is country, organisation, given name, surname, then a common name made
            // from first and last name, then e-mail, as printed by X500Name.toString.
            assertEquals("C=DE,O=Acme,GIVENNAME=Anna,SURNAME=Meier,CN=Anna Meier,E=anna@example.org", subject(cert));
            // Throws unless the root key signed the certificate.
            cert.verify(rootCert.getPublicKey());
            assertEquals(1024, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());

            // Registers the key under profile 5 for user 7 on server 1. The lookup below then
            // returns it under the key name ending in -3-1.
            provisioner.getCertificateService().registerSoftKey(5L, key, 1L, 7L, false, null, null, "anna@example.org", null, con);
            // the provisioner's lookup (user, server) finds it, so a second login makes none; the next name is another
            List<SoftSignUnit> found = units.findSuitable(7L, 1L, false);
            assertEquals(List.of("anna-3-1"), found.stream().map(SoftSignUnit::getKeyName).toList());
            assertEquals(List.of(), units.findSuitable(8L, 1L, false));
            // With the same prefix and 3, the next generated name counts on to the -3-2 suffix,
            // because -3-1 is taken.
            assertEquals("anna-3-2", provisioner.getCertificateService().generateKeyName("anna", 3, 1L, con));
            // the registered key (no PIN) opens as a sign unit of the server and signs
            SignUnit unit = ctx.getSignUnitSession().open(found.get(0), false, con);
            Signature check = Signature.getInstance("SHA256withRSA");
            check.initVerify(cert);
            check.update("doc".getBytes());
            // The unit is given the SHA-256 digest, and SHA256withRSA verification over the raw
            // bytes accepts its output.
            assertTrue(check.verify(unit.sign(MessageDigest.getInstance("SHA-256").digest("doc".getBytes()))));
        } finally {
            ctx.closeRequestScopedDependencyRegistry();
        }
    }

    @Test
    void aCsmProfileGetsItsCertificateFromTheCsm() throws Exception {
        try (Connection con = db.getConnection()) {
            ctx.initRequestScopedDependencyRegistry(con, null);
            UserSignUnitProvisioner provisioner = ctx.getService(UserSignUnitProvisioner.class);
            GeneratedKey key = provisioner.createCertificateAtCsm(1L, "anna", DaoFactory.getDao(IdProfileDao.class).find(7L, con),
                    DaoFactory.getDao(CertServiceMgrDao.class).find(1L, true, con).get(0), DaoFactory.getDao(CertProfileDao.class).findById(6L, con));
            X509Certificate cert = SoftSignUnitSession.x509(key.getCertificate());
            assertEquals("CN=CSM Stand-in CA", cert.getIssuerX500Principal().getName());
            assertEquals("C=DE,O=Acme,GIVENNAME=Anna,SURNAME=Meier,CN=Anna Meier,E=anna@example.org", subject(cert));
            // The key length follows profile 6: 1536 bits.
            assertEquals(1536, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
        } finally {
            ctx.closeRequestScopedDependencyRegistry();
        }
    }

    @Test
    void aProfileWithoutALastNameGetsTheFirstNameAsCommonName() throws Exception {
        try (Connection con = db.getConnection()) {
            ctx.initRequestScopedDependencyRegistry(con, null);
            UserSignUnitProvisioner provisioner = ctx.getService(UserSignUnitProvisioner.class);
            IdProfile carl = DaoFactory.getDao(IdProfileDao.class).find(9L, con);
            // Without a last name, both paths leave out SURNAME. The internal CA writes the common
            // name as the first name followed by an escaped trailing space, while the CSM path
            // gives the plain first name.
            assertEquals("C=DE,O=Acme,GIVENNAME=Carl,CN=Carl\\ ,E=carl@example.org", subject(SoftSignUnitSession.x509(
                    provisioner.createSoftKeyCertificate(1L, "carl", carl, 5L).getCertificate())));
            assertEquals("C=DE,O=Acme,GIVENNAME=Carl,CN=Carl,E=carl@example.org", subject(SoftSignUnitSession.x509(
                    provisioner.createCertificateAtCsm(1L, "carl", carl, DaoFactory.getDao(CertServiceMgrDao.class).find(1L, true, con)
                    .get(0), DaoFactory.getDao(CertProfileDao.class).findById(6L, con)).getCertificate())));
        } finally {
            ctx.closeRequestScopedDependencyRegistry();
        }
    }
}
