/*
 * Starts a server with in-memory databases and a local mobile app server that accepts log-ins,
 * adds an OIDC client and the user bob, and tests three areas. Over real HTTP the OIDC paths
 * answer 404 without a cookie or a new session; the flow itself is run by oidc, which builds a
 * request with a session cookie and an optional Authorization header, invokes
 * OidcEndpointHandler.dispatchRequest by reflection on a connection that is committed and
 * released, and returns the raw HTTP response for find and json to parse. The last test checks the
 * codes RequestValidator returns or throws for query strings. Sessions and tokens kept by the
 * server carry over from call to call within a test.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.secsignid.MobileApp;
import welroren.secsignerext.*;

/**
 * The OpenID Connect provider through HTTP (not licensed) and from just behind its licence check,
 * and the checks of the portal requests.
 */
class PortalRequestTest {

    private static ServerStart server;

    private static MobileApp mobile;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 binds a free port, read back for the mobile URL.
        mobile = new MobileApp(0, "accept");
        Properties settings = new Properties();
        settings.setProperty("secsignid.mobile.url", "http://127.0.0.1:" + mobile.getPort() + "/");
        settings.setProperty("database.main.url", "jdbc:h2:mem:req-main;DB_CLOSE_DELAY=-1");
        settings.setProperty("database.portaldb.url", "jdbc:h2:mem:req-portal;DB_CLOSE_DELAY=-1");
        settings.setProperty("portal.http.port", "0");
        server = new ServerStart(settings);
        server.start();
        Connection con = server.mainDatabase.getConnection();
        try {
            con.createStatement().execute("INSERT INTO OidcClient (clientId, clientSecret, redirectUri) VALUES ('app', 's', 'http://127.0.0.1/cb')");
            ServerStart.createUser(con, 1L, 2L, "bob", "pw", BaseRestResource.USER);
        } finally {
            server.mainDatabase.release(con);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
        mobile.stop();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // A new HttpClient for each call, sent to the portal's bound port with the body read as a
        // string.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.portal.getLocalPort() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void oidcProviderIsNotLicensedSoItsEndpointsAreNotServed() throws Exception {
        // Counted first to show the refused authorize created no session.
        int sessions = BaseSession.SESSIONS.size();
        HttpResponse<String> authorize = get("/oidc/1/authorize?client_id=app&redirect_uri=http://127.0.0.1/cb&scope=openid&response_type=code");
        assertEquals(404, authorize.statusCode());
        assertTrue(authorize.headers().firstValue("Set-Cookie").isEmpty());
        assertEquals(sessions, BaseSession.SESSIONS.size());
        assertEquals(404, get("/oidc/x/token").statusCode());
        assertEquals(404, get("/rest/login/v1/OIDC?client_id=app").statusCode());
    }

    /**
     * state st1 and nonce n1 come back in the redirect and the token claims.
     */
    private static final String QUERY = "client_id=app&redirect_uri=http://127.0.0.1/cb&scope=openid&response_type=code&state=st1&nonce=n1";

    /**
     * Runs the endpoint for the request (the session of the cookie) as the handler does, from just
     * behind its licence check.
     *
     * @return the response as the server sends it.
     */
    private static String oidc(String target, String cookie, String... authorization) throws Exception {
        // An empty authorization array sends null as that header's value.
        ConnectionHandler.Request request = TestRequests.get(target, "Cookie", BaseSession.getSessionCookieName() + "=" + cookie,
                "Authorization", authorization.length == 0 ? null : authorization[0]);
        PortalExchange exchange = new PortalExchange(request);
        RequestParams params = new RequestParams(request);
        // Paths under /oidc/1/ run for organisation 1 with the eight-character prefix cut off, so
        // /oidc/1/token becomes token; any other path is passed whole with no organisation.
        boolean org = request.getPath().startsWith("/oidc/1/");
        OidcEndpointHandler handler = new OidcEndpointHandler(exchange, params, null, org ? 1L : null,
                BaseSession.find(params.getCookieValue(BaseSession.getSessionCookieName())));
        handler.endpoint = OidcEndpoint.of(org ? request.getPath().substring(8) : request.getPath());
        // The method is reached by reflection with its access check turned off.
        Method dispatch = OidcEndpointHandler.class.getDeclaredMethod("dispatchRequest", Connection.class);
        dispatch.setAccessible(true);
        MailSender hub = MailSender.getInstance();
        Connection db = handler.openConnection(hub);
        try {
            // Commit after dispatch makes codes and tokens written by this call visible to the
            // next one; the connection is released even if the call throws.
            dispatch.invoke(handler, db);
            hub.commit(db);
        } finally {
            hub.release(db);
        }
        // The whole response as sent: status line, headers and body.
        return TestRequests.text(exchange.getResponse());
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // On no match the assertion fails with the searched text as its message; otherwise the
        // first group is returned.
        assertTrue(matcher.find(), text);
        return matcher.group(1);
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject json(String response) {
        // Parses the body after the blank line that ends the headers.
        return JsonObject.parse(response.substring(response.indexOf("\r\n\r\n") + 4));
    }

    private static BigInteger unsigned(String base64) {
        // Signum 1 reads the bytes as an unsigned big-endian number, as n and e of a JWK are.
        return new BigInteger(1, Base64.getUrlDecoder().decode(base64));
    }

    @Test
    void oidcLogInFromAPortalSessionEndsInASignedTokenThatTheEndpointsKnowUntilItExpires() throws Exception {
        // An API session for bob acts as the portal session whose id is sent as cookie.
        String portal = new ApiSession("bob").getSessionId();
        // authorize answers with a new session cookie that carries the rest of the flow.
        String cookie = find("Set-Cookie: secsign-portal-server-session-id=(\\w+)", oidc("/oidc/1/authorize?" + QUERY + "&login_hint=bob", portal));
        // authorizedone on the old portal session, before any log-in, answers 400.
        assertTrue(oidc("/oidc/1/authorizedone", portal).startsWith("HTTP/1.1 400"));
        String page = oidc("/rest/login/v1/OIDC?" + QUERY + "&login_hint=bob", cookie);
        // State 3 means the mobile app accepted; the page then links to authorizedone.
        assertTrue(page.contains("<p id=\"authsession\">3</p>") && page.contains("href=\"/oidc/1/authorizedone\""), page);
        // The code is taken from the redirect, which must also carry state st1.
        String code = find("Location: http://127.0.0.1/cb\\?code=([\\w-]+)&state=st1\r\n", oidc("/oidc/1/authorizedone", cookie));

        String grant = "/oidc/1/token?grant_type=authorization_code&redirect_uri=http://127.0.0.1/cb&code=" + code;
        // A wrong client secret gets unauthorized_client.
        assertTrue(oidc(grant, null, basic("app", "wrong")).contains("{\"error\":\"unauthorized_client\"}"));
        JsonObject tokens = json(oidc(grant, null, basic("app", "s")));
        String jwt = tokens.getString("access_token");
        assertEquals(jwt, tokens.getString("id_token"));
        JsonObject jwk = json(oidc("/oidc/1/jwks", null)).getArray("keys").get(0);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(unsigned(jwk.getString("n")), unsigned(jwk.getString("e"))));
        // kid must equal the unpadded URL-safe base64 of the SHA-256 of the encoded public key.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(key.getEncoded())), jwk.getString("kid"));
        String[] parts = jwt.split("\\.");
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initVerify(key);
        // RS256 signs the ASCII of header, dot and payload; the third part is the signature.
        rs256.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        assertTrue(rs256.verify(Base64.getUrlDecoder().decode(parts[2])));
        assertTrue(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8).contains("\"kid\":\"" + jwk.getString("kid") + "\""));
        JsonObject claims = JsonObject.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        assertTrue(claims.getString("iss").endsWith("/oidc/1/token"));
        assertEquals("bob", claims.getString("sub"));
        assertEquals("app", claims.getString("aud"));
        assertEquals("n1", claims.getString("nonce"));
        // exp minus iat must be 3600 seconds within a delta of 2.
        assertEquals(3600, Long.parseLong(claims.getString("exp")) - Long.parseLong(claims.getString("iat")), 2);
        assertTrue(claims.has("email"));

        assertTrue(oidc("/oidc/1/userinfo", null, "Bearer " + jwt).contains("\"sub\":\"bob\""));
        JsonObject refreshed = json(oidc("/oidc/1/token?grant_type=refresh_token&refresh_token=" + tokens.getString("refresh_token"), null, basic("app", "s")));
        assertEquals("bob", JsonObject.parse(new String(Base64.getUrlDecoder().decode(refreshed.getString("access_token").split("\\.")[1]), StandardCharsets.UTF_8)).getString("sub"));
        String client = json(oidc("/oidc/1/token?grant_type=client_credentials", null, basic("app", "s"))).getString("access_token");
        // The client_credentials token has no dots, so it is not a JWT; bob's credentials
        // introspect it as active.
        assertFalse(client.contains("."));
        assertTrue(oidc("/oidc/1/introspect?token=" + client, null, basic("bob", "pw")).contains("\"active\":true"));
        // Stores the token's record again under the access token "expired" with an expiry 1 ms in
        // the past, so introspection and userinfo refuse it.
        TokenStore.getInstance().store(TokenStore.getInstance().getByAccessToken(jwt), "expired", null, System.currentTimeMillis() - 1);
        assertTrue(oidc("/oidc/1/introspect?token=expired", null, basic("bob", "pw")).contains("\"active\":false"));
        assertTrue(oidc("/oidc/1/userinfo", null, "Bearer expired").startsWith("HTTP/1.1 401"));
    }

    @Test
    void oidcLogInDeniedOrCancelledRedirectsWithAccessDenied() throws Exception {
        // Deny is set back to accept right after the page request, before the assertions, so a
        // failing assertion leaves accept in place.
        mobile.setAnswer("deny");
        String cookie = find("Set-Cookie: secsign-portal-server-session-id=(\\w+)", oidc("/oidc/1/authorize?" + QUERY + "&login_hint=bob", null));
        String page = oidc("/rest/login/v1/OIDC?" + QUERY + "&login_hint=bob", cookie);
        mobile.setAnswer("accept");
        assertTrue(page.contains("<p id=\"authsession\">2</p>"), page);
        assertTrue(oidc("/oidc/1/authorizedone", cookie).contains("Location: http://127.0.0.1/cb?error=access_denied&state=st1\r\n"));
        cookie = find("Set-Cookie: secsign-portal-server-session-id=(\\w+)", oidc("/oidc/1/authorize?" + QUERY, null));
        // An unknown ID shows the error 50000001 with the ID and the input form again; the same
        // session then logs bob in with state 3.
        page = oidc("/rest/login/v1/OIDC?secsignid=nobody", cookie);
        assertTrue(page.contains("50000001: nobody") && page.contains("<input name=\"secsignid\">"), page);
        assertTrue(oidc("/rest/login/v1/OIDC?secsignid=bob", cookie).contains("<p id=\"authsession\">3</p>"));
        // Cancel redirects with access_denied and the original state, like a denied log-in.
        assertTrue(oidc("/oidc/1/authorizecancel", cookie).contains("Location: http://127.0.0.1/cb?error=access_denied&state=st1\r\n"));
    }

    private static int check(String query, BaseSession session) throws Exception {
        // validateRequest answers the code of the request, or throws BadRequestException.
        return RequestValidator.validateRequest(new RequestParams(TestRequests.get("/?" + query)), session, null);
    }

    private static int refusal(String query, BaseSession session) {
        // The error code carried by the thrown exception.
        return assertThrows(BadRequestException.class, () -> check(query, session)).getErrorCode();
    }

    @Test
    void requestValidatorChecksNamesSessionsAndParameters() throws Exception {
        // Registers three request names with codes in the shared map; check answers the code of a
        // valid request.
        PortalRequestHandler.REQUEST_CODES.put("reqLogin", 3000);
        PortalRequestHandler.REQUEST_CODES.put("reqGetFolderList", 6000);
        PortalRequestHandler.REQUEST_CODES.put("reqGetFolderDataAsList", 6001);
        // A query without the portal parameters answers -1.
        assertEquals(-1, check("other=1", null));
        // A parameter whose name and value are a time 100 ms in the past is refused with 1000012.
        assertEquals(1000012, refusal("secsignid=a&" + (System.currentTimeMillis() - 100) + "=" + (System.currentTimeMillis() - 100), null));
        assertEquals(1000009, refusal("secsignid=a&1=1", null));
        // A request name of 35 characters gives 1000010, an unregistered name 1000008 and a comma
        // in the ID 1000007.
        assertEquals(1000010, refusal("secsignid=a&request=" + "x".repeat(35), null));
        assertEquals(1000008, refusal("secsignid=a&request=req1", null));
        assertEquals(1000007, refusal("secsignid=a%2Cb&request=reqLogin", null));
        assertEquals(3000, check("secsignid=a&request=reqLogin", null));
        // Without a session a folder request is refused with 1000013, with one but lacking its
        // parameters with 1000014.
        assertEquals(1000013, refusal("secsignid=a&request=reqGetFolderList&x=1", null));
        BaseSession session = new BaseSession("a");
        assertEquals(1000014, refusal("secsignid=a&request=reqGetFolderList", session));
        assertEquals(1000010, refusal("secsignid=a&request=reqGetFolderList&requestid=1", session));
        assertEquals(6001, check("secsignid=a&request=reqGetFolderDataAsList&folderid=12&x=1", session));
        // A folderid that is not a number gives 400, while 12 passes.
        assertEquals(400, refusal("secsignid=a&request=reqGetFolderDataAsList&folderid=1x&x=1", session));
        // Removes the session so it stays out of the shared session store.
        session.invalidate();
    }
}
