/*
 * Starts the full server on two in-memory H2 databases with the portal on a free port, seeds one
 * portfolio with a signer and the view settings of owner 5, stores a QR code view for it, and
 * requests that view over HTTP. All tests share the one server and its seeded rows, and none of
 * them changes rows itself, so their order does not matter.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.QRCodeView;
import welroren.secsignerext.*;

/**
 * The portfolio view of a QR code through real HTTP requests: portfolio 1 has finished, one signer
 * has signed its step; the public view of the settings owner 5 shows everything, its internal view
 * is off.
 */
class PortfolioViewTest {

    private static ServerStart server;

    private static String url;

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        // DB_CLOSE_DELAY=-1 keeps an in-memory H2 database alive while no connection is open, so
        // the seeded rows outlast each pooled connection; the names differ from those of the other
        // test classes.
        settings.setProperty("database.main.url", "jdbc:h2:mem:qr-main;DB_CLOSE_DELAY=-1");
        settings.setProperty("database.portaldb.url", "jdbc:h2:mem:qr-portal;DB_CLOSE_DELAY=-1");
        // Port 0 lets the portal bind any free port, which is read back from server.portal when
        // the URL is built.
        settings.setProperty("portal.http.port", "0");
        settings.setProperty("admin.password", "secret");
        server = new ServerStart(settings);
        server.start();
        Connection con = server.mainDatabase.getConnection();
        try {
            // The angle brackets in the name let the first test check HTML escaping; the stored
            // view 'old' of the same owner names transaction tx0 rather than tx1 and backs the
            // not-found test.
            con.createStatement().execute("INSERT INTO WorkflPortfolio (name, startedDate, status, transactionId) VALUES ('Contract <A>', NOW(), 3, 'tx1');"
                    + "INSERT INTO WorkflPortfolioHistory (workflPfId, actionType, \"TIMESTAMP\") VALUES (1, 1, NOW()), (1, 3, NOW());"
                    + "INSERT INTO WorkflPfStep (workflPfId, actionListId, processed) VALUES (1, 7, TRUE);"
                    + "INSERT INTO WflActionOption (workflowActionId, actionTypeId) VALUES (7, 2);"
                    + "INSERT INTO WflPfStepSigner (workflPfId, workflPfStepId, displayName, userTypeId, emailAddress) VALUES (1, 1, 'Anna Meyer', 1, 'anna@x');"
                    + "INSERT INTO PFViewSettings (portfolioId, viewSettingType, enabled, details, generalInfoShown, signatoriesShown, actionsShown, downloadShown)"
                    + " VALUES (5, 2, TRUE, 'Signed copy', TRUE, TRUE, TRUE, TRUE), (5, 1, FALSE, NULL, TRUE, TRUE, TRUE, TRUE);"
                    + "INSERT INTO QRCodeView (portfolioId, viewId, type, version, details) VALUES (5, 'old', 'PORTFOLIO_VIEW', 'V1', '{\"portfolio_id\":1,\"portfolio_transaction_id\":\"tx0\"}')");
            PortfolioView view = new PortfolioView(5L, 1L, "tx1", 1L, 1L, "secret");
            new BusinessLogic<>(QRCodeView.class).insert(QRCodeViewMapper.toQRCodeView(view), con);
            // The last path segment of this URL is what the not-found test replaces with 'old' and
            // 'none'.
            url = view.buildQrUrl("http://127.0.0.1:" + server.portal.getLocalPort());
        } finally {
            server.mainDatabase.release(con);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static HttpResponse<String> get(String target, String user) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target));
        // A null user sends no Authorization header; otherwise user is 'name:password',
        // Base64-encoded with the platform charset.
        if (user != null) request.header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(user.getBytes()));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void thePublicViewShowsThePortfolioItsSignersAndActions() throws Exception {
        HttpResponse<String> page = get(url, null);
        assertEquals(200, page.statusCode());
        String html = page.body();
        assertTrue(html.contains("Contract &lt;A&gt;"), html);
        assertTrue(html.contains("Signed copy"), html);
        assertTrue(html.contains("FINISHED") && html.contains("90002317") && html.contains("finished_date"), html);
        assertTrue(html.contains("Anna Meyer") && html.contains("86040100") && html.contains("80000123"), html);
        // The download link is expected as a path: the view URL from /rest onward with /Download
        // appended.
        assertTrue(html.contains(url.substring(url.indexOf("/rest")) + "/Download"), html);
        assertFalse(html.contains("login_action"), html);
    }

    @Test
    void aViewOfAnotherTransactionAnUnknownOrAnOffViewIsNotFound() throws Exception {
        String base = url.substring(0, url.lastIndexOf('/') + 1);
        assertEquals(404, get(base + "old", null).statusCode());
        assertEquals(404, get(base + "none", null).statusCode());
        // The right admin password is still expected to give 404, its request reaching the
        // internal view that the class comment calls off, while a wrong password gives 401.
        assertEquals(404, get(url, "admin:secret").statusCode());
        assertEquals(401, get(url, "admin:wrong").statusCode());
    }

    @Test
    void settingsMappedBackKeepWhetherTheyShowActions() throws Exception {
        Connection con = server.mainDatabase.getConnection();
        try {
            PortfolioViewSettings settings = DaoFactory.get(PortfolioViewSettingsDao.class).load(ViewSettingType.QRCODE_PUBLIC_VIEW, 5L, con);
            // The seeded public row has actionsShown TRUE, which mapping the loaded settings back
            // to PFViewSettings must keep.
            assertEquals(Boolean.TRUE, PFViewSettingsMapper.toPFViewSettings(settings).isActionsShown());
        } finally {
            server.mainDatabase.release(con);
        }
    }

    @Test
    void aPortfolioWithoutDocumentsHasNoDownload() throws Exception {
        HttpResponse<String> download = get(url + "/Download", null);
        // No documents are seeded for portfolio 1, so the download answers 404 with a message.
        assertEquals(404, download.statusCode());
        assertTrue(download.body().contains("No documents to download"), download.body());
    }
}
