package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.secpki.SecPkiStandIn;
import welroren.workflow.bo.SealConfig;

/**
 * SecPkiClient against the SecPKI stand-in: OAuth login with PKCE through the loopback redirect,
 * seal configurations, sealing (each document of a name for itself); the signing client without
 * files.
 */
class SecPkiTest {

    /**
     * Shared by all tests: started once in start and stopped once in stop.
     */
    private static HttpServer secPki;

    /**
     * Settings common to every client. client copies them, so the per-client redirect port and
     * seal configuration never leak into another test.
     */
    private static Properties settings = new Properties();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for every URL below. The
        // names passed become the seal configurations the first test expects, in this order.
        secPki = SecPkiStandIn.start(0, "default", "other");
        int port = secPki.getAddress().getPort();
        settings.setProperty("secpki.baseUrl", "http://127.0.0.1:" + port);
        settings.setProperty("secpki.authorizationUrl", "http://127.0.0.1:" + port + "/oauth/authorize");
        settings.setProperty("secpki.tokenUrl", "http://127.0.0.1:" + port + "/oauth/token");
        settings.setProperty("secpki.clientId", "secsigner");
        settings.setProperty("secpki.loginWithoutBrowser", "true");
    }

    @AfterAll
    static void stop() {
        secPki.stop(0);
    }

    /**
     * Binds port 0, reads the chosen port and closes the socket again before returning, so the
     * port is free for the client to use.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static SecPkiClient client(String sealConfig) throws Exception {
        Properties p = new Properties();
        p.putAll(settings);
        // A fresh port per client, so clients built one after another each get a redirect port of
        // their own.
        p.setProperty("secpki.redirectPort", String.valueOf(freePort()));
        p.setProperty("secpki.sealConfigName", sealConfig);
        return new SecPkiClient(p);
    }

    private static SignRequest document(String name, String text) {
        // The document's name is carried in the reason field. The second constructor argument
        // stays null.
        SignRequest doc = new SignRequest(text.getBytes(StandardCharsets.UTF_8), null);
        doc.setReason(name);
        return doc;
    }

    @Test
    void logsInListsSealConfigsAndSealsEachDocument() throws Exception {
        SecPkiClient client = client("default");
        client.login();
        List<String> names = client.fetchSealConfigs().stream().map(SealConfig::getShortName).collect(Collectors.toList());
        assertEquals(List.of("default", "other"), names);

        String[] texts = {"first", "second", "third"};
        // Two documents share the name a.pdf. The loop below checks that each one still gets its
        // own text back, so documents with the same name are sealed separately and not merged.
        SignRequest[] docs = {document("a.pdf", texts[0]), document("b.pdf", texts[1]), document("a.pdf", texts[2])};
        client.sealDocuments(docs);
        for (int i = 0; i < docs.length; i++) {
            // After sealing, each document's data must parse as CMS signed data whose encapsulated
            // content is that document's original text. sealDocuments therefore replaces the data
            // in place with an attached signature.
            assertEquals(texts[i], new String((byte[]) new CMSSignedData(docs[i].getData()).getSignedContent().getContent(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void clientWithoutFilesSendsNothingToSecPki(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("signer.properties");
        Files.writeString(config, "signer.configDir=" + dir + "\nsigner.pin=123456\nvirtualcard.file=" + dir.resolve("card.p12")
                + "\nsecpki.baseUrl=http://127.0.0.1:1\n");
        // The test passes only if main returns normally. The written file sets the config
        // directory, the PIN, the card file and a SecPKI base URL on loopback port 1.
        SecSignerClient.main(new String[] {config.toString()});
    }

    @Test
    void refusesRequestsWithoutLoginAndUnknownSealConfigs() throws Exception {
        // A client that never called login must fail with JobException when fetching
        // configurations.
        assertThrows(JobException.class, () -> client("default").fetchSealConfigs());
        SecPkiClient client = client("unknown");
        client.login();
        SignRequest[] docs = {document("a.pdf", "first")};
        assertThrows(JobException.class, () -> client.sealDocuments(docs));
        // The refused seal set no hash on the document.
        assertNull(docs[0].getHash());
    }
}
