package welroren.secsignersigg;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.*;
import welroren.user.bo.UserId;

/**
 * A request of the portal HTTP server to a request handler: the handler reads the request's
 * parameters and session and gives the response of the exchange ({@link #processRequest()}).
 */
public class PortalRequestHandler {

    /**
     * The codes of the portal requests by their names (parameter {@code request}).
     */
    protected static final Map<String, Integer> REQUEST_CODES = new ConcurrentHashMap<>();

    /**
     * The OpenID Connect endpoint that the request is for (null for other requests).
     */
    protected OidcEndpoint endpoint;

    /**
     * Whether the response is JSON.
     */
    protected boolean jsonResponse;

    private final RequestContext context;

    private PortalExchange exchange;

    private RequestParams params;

    private Long portalId;

    private BaseSession session;

    public PortalRequestHandler(RequestContext context) {
        this.context = context;
    }

    public PortalRequestHandler(PortalExchange exchange, RequestParams params, RequestContext context, Long portalId, BaseSession session) {
        this(context);
        init(exchange, params, portalId, session);
    }

    /**
     * Gives the handler its request.
     */
    void init(PortalExchange exchange, RequestParams params, Long portalId, BaseSession session) {
        this.exchange = exchange;
        this.params = params;
        this.portalId = portalId;
        this.session = session;
    }

    /**
     * @return the code of the request name, or -1 for an unknown name.
     */
    static int getRequestCode(String name) {
        // A null name (no request parameter) also gives -1, which handleRequest refuses as an
        // unknown code.
        return name == null ? -1 : REQUEST_CODES.getOrDefault(name, -1);
    }

    /**
     * Serves the request: an AJAX request (parameter {@code request}) is checked, handled on a
     * connection of the main database and answered with the JSON of its result; a refused one with
     * 400 and the JSON {@code {"error": <message>, "errorcode": <code>}}.
     */
    protected void processRequest() {
        MailSender hub = MailSender.getInstance();
        Connection db = null;
        try {
            // Validation runs before the connection is opened, so on a refused request db is still
            // null when the catch and finally blocks hand it to rollback and release.
            RequestValidator.validateRequest(params, session, getClientAddress());
            int code = getRequestCode(params.getParameter("request"));
            db = openConnection(hub);
            if (!isRequestAllowed(params.getParameter("secsignid"), db)) throw new BadRequestException("Request not allowed", 403);
            Map<String, Object> data = handleRequest(session, code, db);
            hub.commit(db);
            // Set before sending, so any later sendResponse of this handler labels its body as
            // JSON.
            jsonResponse = true;
            // A null result is answered as the empty object {}.
            sendJson(JsonUtil.toJson(data == null ? new HashMap<>() : data));
        } catch (Exception e) {
            hub.rollback(db, "Portal request failed", e);
            Map<String, Object> error = new HashMap<>();
            error.put("error", e.getMessage());
            // The HTTP status is always 400. Only the JSON carries the code, which is 500 for any
            // exception other than BadRequestException.
            error.put("errorcode", e instanceof BadRequestException ? ((BadRequestException) e).getErrorCode() : 500);
            sendResponse(400, JsonUtil.toJson(error));
        } finally {
            hub.release(db);
        }
    }

    /**
     * Handles an AJAX request; code 4000 asks for the state of the session's authentication.
     *
     * @return the result, or null for none.
     */
    protected Map<String, Object> handleRequest(BaseSession session, int requestCode, Connection connection) throws BadRequestException {
        // Any code but 4000, including -1 for an unknown or missing name, is refused with
        // errorcode 400.
        if (requestCode == 4000) return checkAuthState(session, connection);
        throw new BadRequestException("Unknown request code " + requestCode, 400);
    }

    /**
     * @return {@code authsessionstate}: the state of the session's authentication session.
     */
    protected Map<String, Object> checkAuthState(BaseSession session, Connection connection) throws BadRequestException {
        AuthSessionInfo info = session == null ? null : session.getAuthSessionInfo();
        // Without a session or a pending log-in the request is refused; the code goes into the
        // JSON errorcode.
        if (info == null) throw new BadRequestException("No authentication session", 1000013);
        Map<String, Object> data = new HashMap<>();
        data.put("authsessionstate", info.getState());
        // an accepted log-in (state 3) opens the session of the SecSign ID; the caller ends this one
        if (info.getState() == 3 && session instanceof ApiSession) createSession(null, session.getSecSignId(), 1, true);
        return data;
    }

    protected boolean isRequestAllowed(String secSignId, Connection connection) {
        // Every request is allowed here; a false result becomes errorcode 403 in the JSON, with
        // HTTP status 400.
        return true;
    }

    protected AccountChecker getAccountChecker() {
        return new AccountChecker();
    }

    /**
     * @return the user types whose accounts count: all.
     */
    protected int[] getDefaultAccountTypes() {
        // null stands for all user types.
        return null;
    }

    protected String getSessionCookieName() {
        return BaseSession.getSessionCookieName();
    }

    protected RequestParams getRequestParams() {
        return params;
    }

    protected RequestContext getRequestContext() {
        return context;
    }

    protected PortalExchange getExchange() {
        return exchange;
    }

    /**
     * @return the session of the request, or null.
     */
    protected BaseSession getSession() {
        return session;
    }

    /**
     * @return the caller of the data access: the session of the request.
     */
    protected BaseSession getCallerContext() {
        return session;
    }

    protected Long getPortalId() {
        return portalId;
    }

    protected InetAddress getClientAddress() {
        return params.getClientAddress();
    }

    /**
     * @return the URL of the request as the client named it.
     */
    protected String getRequestUrl() {
        String query = params.getQueryString();
        return "http://" + params.getHost() + params.getRequestUri() + (query == null ? "" : "?" + query);
    }

    /**
     * @return the realm of the request: the host that the client named.
     */
    protected String getRealm() {
        return params.getHost();
    }

    protected Locale getRequestLocale() {
        return Locale.ENGLISH;
    }

    protected String getLanguage() {
        return getRequestLocale().getLanguage();
    }

    protected Charset getCharset() {
        return StandardCharsets.UTF_8;
    }

    protected boolean isAjaxRequest() {
        return params.isXmlHttpRequest();
    }

    /**
     * @return the value of the first of the parameters that the request has, or null.
     */
    protected String getFirstParameter(String[] names) {
        for (String name : names) {
            String value = params.getParameter(name);
            // The order of the names sets precedence: the first parameter present wins, even when
            // its value is empty.
            if (value != null) return value;
        }
        return null;
    }

    /**
     * @return a connection of the main database for the request's transaction.
     */
    protected Connection openConnection(MailSender hub) throws SQLException {
        Connection con = hub.getDatabase("main").getConnection();
        // Auto-commit is off, so all changes of the request commit or roll back together in
        // processRequest or processPageRequest.
        con.setAutoCommit(false);
        return con;
    }

    /**
     * Opens a session and sets its cookie: type 2 is an OpenID Connect log-in.
     */
    protected BaseSession createSession(String keyAlgorithm, String secSignId, int sessionType, boolean setCookie) throws BadRequestException {
        // Type 2 gives an OidcSession and type 5 an ExtLinkSession; every other type, 1 included,
        // gives an ApiSession.
        session = sessionType == 2 ? new OidcSession(secSignId, portalId) : sessionType == 5 ? new ExtLinkSession(secSignId, getClientAddress())
                : new ApiSession(secSignId);
        // The cookie is only queued. PortalResponse.respond copies the queued cookies into the
        // response it sets, so the cookie must be added before that.
        if (setCookie) exchange.cookies.add(getSessionCookieName() + "=" + session.getSessionId() + "; Path=/; HttpOnly");
        return session;
    }

    /**
     * Ends the session (none when null).
     */
    protected void logout(BaseSession session, Connection connection) {
        if (session == null) return;
        session.destroy(connection);
        // An empty value with the same name and Path and Max-Age=0 makes the client drop the
        // cookie.
        exchange.cookies.add(getSessionCookieName() + "=; Path=/; Max-Age=0");
    }

    /**
     * Logs a client in with HTTP Basic: a SecSign ID and its password.
     *
     * @return the user of the SecSign ID, or null without Basic credentials.
     * @throws ProcessingException for an unknown SecSign ID or a wrong password.
     */
    protected UserId authenticateClient(boolean throwNotFound) throws ProcessingException {
        String name = params.getBasicAuthUsername();
        if (name == null) return null;
        Connection con = null;
        ConnectionPool db = MailSender.getInstance().getDatabase("main");
        try {
            con = db.getConnection();
            SecSignID user = DaoFactory.get(SecSignIdDao.class).findByUsername(name, null, false, con);
            if (user == null) throw new ProcessingException("Unknown SecSign ID '" + name + "'.");
            String password = params.getBasicAuthPassword();
            // A missing password is checked as the empty string.
            new PasswordChecker().checkPassword(user, password == null ? "" : password, getClientAddress(), null, true, true, true, true, 401, con);
            UserId userId = new UserId();
            userId.setId(user.getUserIdId());
            userId.setOrgId(user.getOrgId());
            return userId;
        } catch (ProcessingException e) {
            // ProcessingException passes through unchanged; any other failure is wrapped with its
            // message.
            throw e;
        } catch (Exception e) {
            throw new ProcessingException(e.getMessage(), e);
        } finally {
            // con stays null when getConnection fails, and then there is nothing to release.
            if (con != null) db.release(con);
        }
    }

    /**
     * Issues the authorization code of the finished OpenID Connect log-in.
     *
     * @return the client's redirect URI with the code and the state.
     */
    protected String createAuthorizationCodeRedirect(OidcSession session, Connection connection) throws OidcException {
        String code = TokenStore.getInstance().createAuthorizationCode(session);
        String redirectUri = session.getOidcClient().getRedirectUri();
        String state = session.getState();
        // The code is appended with & when the redirect URI already has a query. For example,
        // c/cb?x=1 with code abc and state s gives c/cb?x=1&code=abc&state=s. Without a state no
        // state parameter is added.
        return redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
    }

    protected void sendJson(String json) {
        exchange.respond(200, "application/json", json);
    }

    protected void sendResponse(int status, String body) {
        // The body is JSON if the handler answered JSON or the body starts with "{"; otherwise it
        // is plain text.
        exchange.respond(status, jsonResponse || body.startsWith("{") ? "application/json" : "text/plain; charset=UTF-8", body);
    }

    /**
     * Answers that the request needs authentication: the header WWW-Authenticate of the Bearer
     * scheme with the realm and the error attributes.
     */
    protected void sendUnauthorizedResponse(int status, String realm, String error) {
        // Realm r with error e gives: Bearer realm="r", e. Realm only gives: Bearer realm="r".
        // Neither gives "Bearer " with an empty attribute part.
        exchange.respond(status, null, null).addHeader("WWW-Authenticate",
                "Bearer " + (realm == null ? "" : "realm=\"" + realm + "\"" + (error == null ? "" : ", ")) + (error == null ? "" : error));
    }

    /**
     * Answers a failed log-in, asking for HTTP Basic when {@code basic}.
     */
    protected void sendAuthenticationFailure(int status, String message, boolean basic) {
        ConnectionHandler.Response response = exchange.respond(status, "text/plain; charset=UTF-8", message);
        if (basic) response.addHeader("WWW-Authenticate", "Basic realm=\"SecSigner\"");
    }

    /**
     * Redirects the client, deleting the cookies of the names (none when null).
     */
    protected void redirect(String url, int status, List<String> cookiesToDelete) {
        // The deleting cookies are queued before the response is set, so they go out with it.
        if (cookiesToDelete != null) cookiesToDelete.forEach(name -> exchange.cookies.add(name + "=; Path=/; Max-Age=0"));
        exchange.respond(status, null, null).addHeader("Location", url);
    }

    /**
     * Shows the error page with the message.
     */
    protected void showErrorPage(String message, Exception cause, Connection connection) {
        // & is replaced before < so the &lt; entities are not escaped again.
        exchange.respond(400, "text/html; charset=UTF-8", "<!DOCTYPE html>\n<html><body><p>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>\n");
    }

    // ---- the AJAX portal (SecSignIdPortalHandler): page requests, log-in, cookies, page messages ----

    static {
        // REQUEST_CODES is static, so every handler in the process shares this map.
        REQUEST_CODES.put("reqCheckAuthState", 4000);
    }

    /**
     * What the portal knows of the client.
     */
    protected ClientInfo clientInfo;

    /**
     * Kept per handler instance; sendPage of the page response writes them above the body.
     */
    private final List<ErrorMessage> errorMessages = new java.util.ArrayList<>();

    /**
     * Serves a portal page request: the request is checked and answered with the page, download or
     * redirect of {@link #buildResponse} (the portal page without a request); a refused one with 400
     * and its message.
     */
    void processPageRequest() {
        MailSender hub = MailSender.getInstance();
        Connection db = null;
        try {
            clientInfo = new ClientInfo(params.getUserAgent());
            RequestValidator.validateRequest(params, session, getClientAddress());
            int code = getRequestCode(params.getParameter("request"));
            db = openConnection(hub);
            // Without a request parameter the plain page is built and nothing is handled. An
            // unrecognized name still goes to buildResponse as code -1.
            PortalResponse response = params.getParameter("request") == null ? createDefaultResponse(db) : buildResponse(session, code, db);
            hub.commit(db);
            if (response != null) response.send(exchange);
            else if (exchange.response == null) exchange.respond(204, null, null);
        } catch (Exception e) {
            hub.rollback(db, "Portal page request failed", e);
            // An exception without a message is answered with its toString.
            sendResponse(400, e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            hub.release(db);
        }
    }

    /**
     * Looks up the session of the request's cookie: a session whose log-in is still open serves
     * only the request for its state (code 4000); the session of a shared-access link only the
     * requests of its link (7003, 60001, and 60000 with its secret).
     */
    void findRequestSession() {
        BaseSession found = BaseSession.find(params.getCookieValue(getSessionCookieName()));
        int code = getRequestCode(params.getParameter("request"));
        // A session whose log-in is still pending is dropped for every request except 4000.
        session = found != null && found.getAuthSessionInfo() != null && code != 4000 ? null : found;
        // A missing secret parameter never equals the link's secret, so code 60000 then drops the
        // session.
        if (found instanceof ExtLinkSession link && code != 7003 && code != 60001
                && !(code == 60000 && link.getSecret().equals(params.getParameter("secret")))) session = null;
    }

    /**
     * Builds the page of a page request; this default handles the request as an AJAX request and
     * answers the portal page.
     */
    protected PortalResponse buildResponse(BaseSession session, int requestCode, Connection connection) throws BadRequestException {
        // The result of handleRequest is discarded; the page shows the state through the session.
        handleRequest(session, requestCode, connection);
        return createDefaultResponse(connection);
    }

    protected PortalResponse createDefaultResponse(Connection connection) {
        return new PortalPageResponse(this, connection);
    }

    /**
     * Adds a message that the page shows.
     */
    protected void addErrorMessage(ErrorMessage message) {
        errorMessages.add(message);
    }

    List<ErrorMessage> getErrorMessages() {
        return errorMessages;
    }

    protected void addCookie(PortalCookie cookie) {
        exchange.cookies.add(cookie.toHeader());
    }

    /**
     * Sets the session cookie to the session of the id.
     */
    protected void setSessionCookieId(String sessionId) {
        exchange.cookies.add(getSessionCookieName() + "=" + sessionId + "; Path=/; HttpOnly");
    }

    /**
     * @return the open session of the cookie value, or null.
     */
    protected BaseSession findSession(String sessionId, boolean allowCreate) {
        return BaseSession.find(sessionId);
    }

    /**
     * Starts the log-in of the SecSign ID: a session whose authentication session (state 1,
     * pending) the user accepts (3) or denies (2) on his mobile app ({@code secsignid.mobile.url});
     * the client asks for its state with code 4000.
     */
    protected BaseSession createAuthSession(String keyAlgorithm, String secSignId, String serviceName, String serviceUrl, String apiMethod,
            String browserType, boolean showAccessPass, boolean setCookie, Connection connection) throws BadRequestException {
        // Type 1 gives an ApiSession. Its authSessionInfo makes findRequestSession admit only code
        // 4000 until the log-in ends.
        BaseSession pending = createSession(keyAlgorithm, secSignId, 1, setCookie);
        pending.authSessionInfo = AuthSessionInfo.start(secSignId, serviceName);
        return pending;
    }
}
