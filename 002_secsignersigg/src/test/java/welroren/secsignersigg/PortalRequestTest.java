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

import welroren.secsignerext.TestRequests;

/**
 * The OpenID Connect provider through HTTP (not licensed) and the checks of the portal requests.
 */
class PortalRequestTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("database.main.url", "jdbc:h2:mem:req-main;DB_CLOSE_DELAY=-1");
        settings.setProperty("database.portaldb.url", "jdbc:h2:mem:req-portal;DB_CLOSE_DELAY=-1");
        settings.setProperty("portal.http.port", "0");
        server = new ServerStart(settings);
        server.start();
        Connection con = server.mainDatabase.getConnection();
        try {
            con.createStatement().execute("INSERT INTO OidcClient (clientId, clientSecret, redirectUri) VALUES ('app', 's', 'http://127.0.0.1/cb')");
        } finally {
            server.mainDatabase.release(con);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.portal.getLocalPort() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void oidcProviderIsNotLicensedSoItsEndpointsAreNotServed() throws Exception {
        int sessions = BaseSession.SESSIONS.size();
        HttpResponse<String> authorize = get("/oidc/1/authorize?client_id=app&redirect_uri=http://127.0.0.1/cb&scope=openid&response_type=code");
        assertEquals(404, authorize.statusCode());
        assertTrue(authorize.headers().firstValue("Set-Cookie").isEmpty());
        assertEquals(sessions, BaseSession.SESSIONS.size());
        assertEquals(404, get("/oidc/x/token").statusCode());
    }

    private static int check(String query, BaseSession session) throws Exception {
        return RequestValidator.validateRequest(new RequestParams(TestRequests.get("/?" + query)), session, null);
    }

    private static int refusal(String query, BaseSession session) {
        return assertThrows(BadRequestException.class, () -> check(query, session)).getErrorCode();
    }

    @Test
    void requestValidatorChecksNamesSessionsAndParameters() throws Exception {
        PortalRequestHandler.REQUEST_CODES.put("reqLogin", 3000);
        PortalRequestHandler.REQUEST_CODES.put("reqGetFolderList", 6000);
        PortalRequestHandler.REQUEST_CODES.put("reqGetFolderDataAsList", 6001);
        assertEquals(-1, check("other=1", null));
        assertEquals(1000012, refusal("secsignid=a&" + (System.currentTimeMillis() - 100) + "=" + (System.currentTimeMillis() - 100), null));
        assertEquals(1000009, refusal("secsignid=a&1=1", null));
        assertEquals(1000010, refusal("secsignid=a&request=" + "x".repeat(35), null));
        assertEquals(1000008, refusal("secsignid=a&request=req1", null));
        assertEquals(1000007, refusal("secsignid=a%2Cb&request=reqLogin", null));
        assertEquals(3000, check("secsignid=a&request=reqLogin", null));
        assertEquals(1000013, refusal("secsignid=a&request=reqGetFolderList&x=1", null));
        BaseSession session = new BaseSession("a");
        assertEquals(1000014, refusal("secsignid=a&request=reqGetFolderList", session));
        assertEquals(1000010, refusal("secsignid=a&request=reqGetFolderList&requestid=1", session));
        assertEquals(6001, check("secsignid=a&request=reqGetFolderDataAsList&folderid=12&x=1", session));
        assertEquals(400, refusal("secsignid=a&request=reqGetFolderDataAsList&folderid=1x&x=1", session));
        session.invalidate();
    }
}
