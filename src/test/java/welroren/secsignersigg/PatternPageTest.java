/*
 * Tests the admin REST pages under /rest/v2/ end to end, with java.net.http requests that use
 * Basic authentication against a server started once for the whole class. start() runs a local
 * FIDO metadata service on a free port in its own thread and sets http.proxyHost and
 * http.proxyPort to it, which the metadata download test depends on. It then seeds an external
 * person id and two FIDO credentials and creates the users plain and bare besides the configured
 * admin. All tests share this server and its databases, so rows written by one test stay visible
 * to the others.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secsignerext.*;

/**
 * The admin pattern pages under /rest/v2/ through real HTTP requests to the started server: admin
 * (a tenant administrator), plain (a user), bare (an administrator without a role).
 */
class PatternPageTest {

    /**
     * Shared by the tests and the helpers, and stopped in stop() before the metadata service is
     * closed.
     */
    static ServerStart server;

    /**
     * Port 0 lets it choose a free port, which start() reads back through getPort() for the proxy
     * setting.
     */
    static stubs.fido.FidoMetadataService mds;

    /**
     * One client is reused for every request in the class.
     */
    private static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("database.main.url", "jdbc:h2:mem:page-main;DB_CLOSE_DELAY=-1");
        settings.setProperty("database.portaldb.url", "jdbc:h2:mem:page-portal;DB_CLOSE_DELAY=-1");
        // Port 0 lets the portal bind to any free port; send() reads the actual port through
        // getLocalPort().
        settings.setProperty("portal.http.port", "0");
        settings.setProperty("admin.password", "secret");
        mds = new stubs.fido.FidoMetadataService(0);
        // serve runs on a separate thread so that start() can go on to start the server.
        new Thread(mds::serve).start();
        settings.setProperty("http.proxyHost", "127.0.0.1");
        settings.setProperty("http.proxyPort", String.valueOf(mds.getPort()));
        server = new ServerStart(settings);
        server.start();
        // User 2 (plain) gets external id P-42 with type 14, which simple login returns as
        // extpersonid. The credentials are inserted for user 2 first and then user 1, so the
        // metadata test expects plain to own credential 1 but not credential 2.
        sql("INSERT INTO ExtPersonData (secSignIdId, typeId, content) VALUES (2, 14, 'P-42');"
                + "INSERT INTO FidoCredential (userId, attestationKeyId) VALUES (2, 'a1b2c3d4e5f60718293a4b5c6d7e8f9012345678'), (1, 'a1b2c3d4e5f60718293a4b5c6d7e8f9012345678')");
        Connection con = server.mainDatabase.getConnection();
        try {
            // Both users belong to org 1; plain gets the USER role and bare the ADMINISTRATOR
            // role.
            ServerStart.createUser(con, 1L, 2L, "plain", "pw2", BaseRestResource.USER);
            ServerStart.createUser(con, 1L, 3L, "bare", "pw3", BaseRestResource.ADMINISTRATOR);
        } finally {
            server.mainDatabase.release(con);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        mds.close();
    }

    /**
     * Takes its own connection for each call and returns it to the pool even when the statement
     * fails.
     */
    static void sql(String sql) throws Exception {
        Connection con = server.mainDatabase.getConnection();
        try {
            con.createStatement().execute(sql);
        } finally {
            server.mainDatabase.release(con);
        }
    }

    /**
     * user is "name:password" and is sent Base64-encoded in a Basic header, and a null user sends
     * no header. A null form sends no body, but the form content type is always set.
     */
    static HttpResponse<String> send(String method, String path, String user, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.portal.getLocalPort() + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded");
        if (user != null) request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void simpleLoginChecksThePasswordOfASecSignId() throws Exception {
        // The admin checks plain's password. A correct pair returns pwdcorrect true together with
        // the seeded external id.
        HttpResponse<String> ok = send("POST", "/rest/v2/FidoSimpleLogin", "admin:secret", "secsignid=plain&password=pw2");
        assertEquals(200, ok.statusCode());
        assertTrue(ok.body().contains("\"pwdcorrect\":true") && ok.body().contains("\"extpersonid\":\"P-42\""), ok.body());
        // A wrong password and an unknown SecSignID give the same body, which carries no id.
        assertEquals("{\"pwdcorrect\":false}", send("POST", "/rest/v2/FidoSimpleLogin", "admin:secret", "secsignid=plain&password=no").body());
        assertEquals("{\"pwdcorrect\":false}", send("POST", "/rest/v2/FidoSimpleLogin", "admin:secret", "secsignid=nobody&password=pw2").body());
    }

    @Test
    void pagesAreRefusedToWhomTheyDoNotAllow() throws Exception {
        // A wrong admin password gets 401, a plain user and an administrator without a role get
        // 403, an extra path segment gets 400, an unsupported method gets 405, and an unknown page
        // gets 404.
        assertEquals(401, send("POST", "/rest/v2/FidoSimpleLogin", "admin:wrong", "secsignid=plain&password=pw2").statusCode());
        assertEquals(403, send("POST", "/rest/v2/FidoSimpleLogin", "plain:pw2", "secsignid=plain&password=pw2").statusCode());
        assertEquals(403, send("POST", "/rest/v2/FidoSimpleLogin", "bare:pw3", "secsignid=plain&password=pw2").statusCode());
        assertEquals(400, send("POST", "/rest/v2/FidoSimpleLogin/x", "admin:secret", "secsignid=plain&password=pw2").statusCode());
        assertEquals(405, send("DELETE", "/rest/v2/FidoSimpleLogin", "admin:secret", null).statusCode());
        assertEquals(404, send("GET", "/rest/v2/CertOcspSearchHelper", "admin:secret", null).statusCode());
    }

    @Test
    void metaDataIsDownloadedThroughTheProxyListedAndShown() throws Exception {
        // The download returns 204, and the settings page then reports 3 devices.
        assertEquals(204, send("POST", "/rest/v2/FidoSettings/UpdateMetaData", "admin:secret", null).statusCode());
        assertTrue(send("GET", "/rest/v2/FidoSettings", "admin:secret", null).body().contains("Meta data for 3 FIDO devices available (MDS Version 3 No 1)."));
        // Splitting on <li> yields one more piece than there are list items, so subtracting 1
        // gives 3.
        assertEquals(3, send("GET", "/rest/v2/FidoMetaData", "admin:secret", null).body().split("<li>").length - 1);
        // The three filters together narrow the list to a single device.
        String filtered = send("GET", "/rest/v2/FidoMetaData?protocol=FIDO2&certified=l1&extension=hmac", "admin:secret", null).body();
        assertTrue(filtered.contains("data-count=\"1\"") && filtered.contains("Stand-in FIDO2 Key"), filtered);
        // %23 encodes the # inside the AAID, so the whole id arrives as one path segment.
        assertTrue(send("GET", "/rest/v2/FidoMetaData/AAID/4e4e%230001", "admin:secret", null).body().contains("<dd>Stand-in UAF Authenticator</dd>"));
        assertTrue(send("GET", "/rest/v2/FidoMetaData/AAGUID/none", "admin:secret", null).body().contains("Not found"));
        // An unknown lookup kind gets 400, while an unknown AAGUID gets a Not found page.
        assertEquals(400, send("GET", "/rest/v2/FidoMetaData/Other/x", "admin:secret", null).statusCode());
        assertEquals(403, send("GET", "/rest/v2/FidoMetaData", "plain:pw2", null).statusCode());
        // a user sees the meta data of his own credential only
        assertTrue(send("GET", "/rest/v2/FidoMetaData/Credential/1", "plain:pw2", null).body().contains("<dd>Stand-in U2F Token</dd>"));
        // Credential 2 belongs to user 1, so plain gets 403. The unused id 9 gets a Not found page
        // instead of an error status.
        assertEquals(403, send("GET", "/rest/v2/FidoMetaData/Credential/2", "plain:pw2", null).statusCode());
        assertTrue(send("GET", "/rest/v2/FidoMetaData/Credential/9", "plain:pw2", null).body().contains("Not found"));
    }

    @Test
    void settingsAreSavedAndInvalidCodesCleared() throws Exception {
        // The first post sets all five fields; %20 encodes the space after the comma in the AAGUID
        // list.
        assertEquals(204, send("POST", "/rest/v2/FidoSettings", "admin:secret", "regTimeout=60000&userVerification=2&attConveyancePref=4&allowEd25519=true&allowedAaguids=AB,%20cd").statusCode());
        // The second post leaves regTimeout out, and the page still shows 60000. The test expects
        // its attConveyancePref 9 to leave the conveyance label empty.
        assertEquals(204, send("POST", "/rest/v2/FidoSettings", "admin:secret", "userVerification=3&attConveyancePref=9").statusCode());
        String page = send("GET", "/rest/v2/FidoSettings", "admin:secret", null).body();
        assertTrue(page.contains("value=\"60000\"") && page.contains("(preferred)") && page.contains("Attestation conveyance ()")
                && page.contains("allowEd25519 (true)") && page.contains("<p>preview</p>"), page);
        // Both an administrator without a role and a non-numeric regTimeout are refused with 403.
        assertEquals(403, send("POST", "/rest/v2/FidoSettings", "bare:pw3", "userVerification=3").statusCode());
        assertEquals(403, send("POST", "/rest/v2/FidoSettings", "admin:secret", "regTimeout=x").statusCode());
    }

    /**
     * Issuer 17 has a CRL that revokes 0A3F (stored with it), an OCSP response that revokes 0B01
     * (named Anna Meyer) and nothing on 0C02 (OCSP status 0).
     */
    @Test
    void certificateDataSetsAreFoundByTheirRevocationState() throws Exception {
        // Builds a CA whose 1024-bit RSA key signs its own certificate, valid for 86400000 ms,
        // which is one day. The same signer signs the CRL and the OCSP response.
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        java.security.KeyPair ca = generator.generateKeyPair();
        org.bouncycastle.asn1.x500.X500Name name = new org.bouncycastle.asn1.x500.X500Name("CN=Test CA");
        java.util.Date now = new java.util.Date();
        org.bouncycastle.operator.ContentSigner signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate());
        org.bouncycastle.cert.X509CertificateHolder caCert = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(name, java.math.BigInteger.ONE, now,
                new java.util.Date(now.getTime() + 86400000L), name, ca.getPublic()).build(signer);
        org.bouncycastle.cert.X509v2CRLBuilder crl = new org.bouncycastle.cert.X509v2CRLBuilder(name, now);
        // The CRL revokes serial 0A3F with reason code 1.
        crl.addCRLEntry(new java.math.BigInteger("0A3F", 16), now, 1);
        org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder ocsp = new org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder(
                new org.bouncycastle.cert.ocsp.RespID(name));
        // The OCSP entry identifies serial 0B01 under the CA by a SHA-1 certificate id and marks
        // it revoked.
        ocsp.addResponse(new org.bouncycastle.cert.ocsp.CertificateID(new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder().build()
                .get(org.bouncycastle.cert.ocsp.CertificateID.HASH_SHA1), caCert, new java.math.BigInteger("0B01", 16)),
                new org.bouncycastle.cert.ocsp.RevokedStatus(now, 1));
        // Status 0 is the OCSP successful response status, and the basic response is wrapped
        // inside it.
        byte[] ocspBytes = new org.bouncycastle.cert.ocsp.OCSPRespBuilder().build(0, ocsp.build(signer, null, now)).getEncoded();
        Connection con = server.mainDatabase.getConnection();
        try (java.sql.PreparedStatement insert = con.prepareStatement("INSERT INTO CertOcspResp (ocspCertIDIssuerId, certSerialNumber, ocspResp, crlResponse, ocspProducedAt) VALUES (17, ?, ?, ?, ?)")) {
            // Each row is serial, response bytes, crlResponse flag and producedAt: 0A3F stores the
            // CRL, 0B01 stores the OCSP response with its time, and 0C02 stores nothing.
            Object[][] rows = {{"0A3F", crl.build(signer).getEncoded(), true, null}, {"0B01", ocspBytes, false, new java.sql.Timestamp(now.getTime())}, {"0C02", null, null, null}};
            for (Object[] row : rows) {
                // Parameter i + 1 matches the order of the columns after the fixed issuer 17.
                for (int i = 0; i < 4; i++) insert.setObject(i + 1, row[i]);
                insert.executeUpdate();
            }
            // Adds an uppercase name of type 1 for 0B01 and sets the OCSP status of 0C02 to 0.
            con.createStatement().execute("INSERT INTO UsrCrtNameAttr (ocspCertIDIssuerId, certSerialNumber, typeId, \"VALUE\") VALUES (17, '0B01', 1, 'ANNA MEYER');"
                    + "UPDATE CertOcspResp SET ocspCertStatus = 0 WHERE certSerialNumber = '0C02'");
        } finally {
            server.mainDatabase.release(con);
        }
        // Keys are the issuer and the serial joined by a hyphen, listed in serial order.
        String all = "{\"keys\":[\"17-0A3F\",\"17-0B01\",\"17-0C02\"]}";
        assertEquals(all, send("GET", "/rest/v2/CertOcspResp", "admin:secret", null).body());
        // crlCertStatus 103 selects only 0A3F, and 102 selects the other two. ocspCertStatus 101
        // selects 0A3F and 0B01.
        assertEquals("{\"keys\":[\"17-0A3F\"]}", send("GET", "/rest/v2/CertOcspResp?crlCertStatus=103", "admin:secret", null).body());
        assertEquals("{\"keys\":[\"17-0B01\",\"17-0C02\"]}", send("GET", "/rest/v2/CertOcspResp?crlCertStatus=102", "admin:secret", null).body());
        assertEquals("{\"keys\":[\"17-0A3F\",\"17-0B01\"]}", send("GET", "/rest/v2/CertOcspResp?ocspCertStatus=101", "admin:secret", null).body());
        assertEquals("{\"keys\":[\"17-0B01\"]}", send("GET", "/rest/v2/CertOcspResp?hasOcspResp=true", "admin:secret", null).body());
        // The lowercase value in brackets matches the uppercase name stored for 0B01.
        assertEquals("{\"keys\":[\"17-0B01\"]}", send("GET", "/rest/v2/CertOcspResp?Value=[meyer]&Oid=[]&TypeId=[1]&RefersToBaseCert=[false]", "admin:secret", null).body());
        // Status 104 and a value that is not a date are both rejected with 400.
        assertEquals(400, send("GET", "/rest/v2/CertOcspResp?crlCertStatus=104", "admin:secret", null).statusCode());
        assertEquals(400, send("GET", "/rest/v2/CertOcspResp?certValidNotAfterBegin=soon", "admin:secret", null).statusCode());
        // A filter that matches no row returns an empty key array rather than an error.
        assertEquals("{\"keys\":[]}", send("GET", "/rest/v2/CertOcspResp?cryptAlgEvidenceExpireBegin=2020-01-01&cryptAlgEvidenceExpireRefersToOcsp=true", "admin:secret", null).body());
        assertTrue(send("GET", "/rest/v2/CertOcspResp/17-0B01", "admin:secret", null).body().contains("\"revocationTime\":\""));
        // A key without a row gets 404.
        assertEquals(404, send("GET", "/rest/v2/CertOcspResp/17-0C01", "admin:secret", null).statusCode());
        assertEquals("{\"keys\":[\"17-0C02\"]}", send("GET", "/rest/v2/CertOcspResp?ocspCertStatus=0", "admin:secret", null).body());
        // 0C02 has no revocation, so its detail page shows revocationTime as null.
        assertEquals("{\"revocationTime\":null,\"key\":\"17-0C02\"}", send("GET", "/rest/v2/CertOcspResp/17-0C02", "admin:secret", null).body());
    }
}
