/*
 * Answers the portal's HTTP requests. Each socket gets a PortalConnection, whose PortalHandler
 * sends a request by path to one of five routes: the REST resources, the OpenID Connect endpoints,
 * the portfolio views that QR codes link to, the AJAX portal, or the admin pattern pages. The REST
 * and QR routes borrow a main-database connection and open a request-scoped dependency registry
 * for the request. Their finally block ends any login session, closes the registry and releases
 * the connection, in that order. The other three routes wrap the request in a PortalExchange and
 * return whatever response the handler left in it.
 */
package welroren.secsignersigg;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.QRCodeView;
import welroren.secsignerext.*;

/**
 * The portal HTTP server. It serves the REST resources: {@code /rest/v1/<Resource>[/...]} goes to
 * the {@link BaseRestResource} subclass {@code <Resource>Handler} of the package
 * {@code welroren.secsignerext}, for a user who logs in with HTTP Basic (his SecSign ID and
 * password), on a connection of the main database.
 */
public class PortalWebServer extends BaseWebServer {

    public PortalWebServer() throws JobException {
        super(false, false);
    }

    @Override
    public String getServiceName() {
        return "Portal";
    }

    @Override
    protected WebConnection createConnection(Socket socket) {
        // Gives every socket it is handed a PortalConnection of its own; that connection's
        // createHandler supplies the PortalHandler that answers its requests.
        return new PortalConnection(this, socket);
    }

    static class PortalConnection extends WebConnection {

        PortalConnection(PortalWebServer parent, Socket socket) {
            super(parent, socket);
            // The connection name carries the per-connection id. The thread name joins the
            // server's name and the peer's address with '>'.
            this.connectionName = "Portal-Conn-" + this.connectionId;
            setName(parent.getName() + ">" + getPeerAddress());
        }

        @Override
        protected ConnectionHandler createHandler() {
            return new PortalHandler(this);
        }
    }

    /**
     * Turns one request into one Response. Exceptions other than the BadRequestException caught in
     * serveRest and serveQrView propagate out of handle to its caller.
     */
    static class PortalHandler extends ConnectionHandler {

        PortalHandler(WebConnection connection) {
            super(connection);
        }

        @Override
        protected Response handle(Request request) throws Exception {
            // The prefixes are tried in this order and the first match wins.
            if (request.getPath().startsWith("/rest/v1/")) return serveRest(request);
            if (request.getPath().startsWith("/oidc/") || request.getPath().equals(OidcEndpoint.LOGIN.path)) return serveOidc(request);
            if (request.getPath().startsWith("/rest/signatureportal/v1/QR/")) return serveQrView(request);
            // Only "/", "/portal" itself and paths under "/portal/" match, so "/portalx" falls
            // through to the later checks.
            if (request.getPath().equals("/") || request.getPath().equals("/portal") || request.getPath().startsWith("/portal/")) return servePortal(request);
            if (request.getPath().startsWith(PatternPageFactory.PREFIX)) return servePage(request);
            // A path that no route takes, such as "/favicon.ico", ends here as 404.
            throw new ServiceException("Nothing at " + request.getPath(), 404);
        }

        /**
         * The AJAX portal ({@link SecSignIdPortalHandler}): {@code /portal/ajax} answers the request
         * (parameter {@code request}) with JSON; {@code /} and {@code /portal} and the form paths
         * under it ({@code /portal/post_fileupload}, ...) with the page, download or redirect of the
         * request.
         */
        private Response servePortal(Request request) {
            // The exchange collects the response that the portal handler writes; the handler's own
            // calls return nothing that is used here.
            PortalExchange exchange = new PortalExchange(request);
            // The handler is bound to the base path "/portal", with no certificate path.
            SecSignIdPortalHandler handler = new SecSignIdPortalHandler(new RequestContext("/portal", null));
            handler.init(exchange, new RequestParams(request), null, null);
            // Runs after init has handed the handler the exchange and parameters, and before
            // either process call.
            handler.findRequestSession();
            // Only the exact path "/portal/ajax" gets the JSON handling; "/", "/portal" and the
            // form paths under it get the page handling.
            if (request.getPath().equals("/portal/ajax")) handler.processRequest();
            else handler.processPageRequest();
            return exchange.getResponse();
        }

        /**
         * Logs the user in, then has the resource serve the request: GET answers 200 with HTML (JSON
         * when the client accepts it), POST and DELETE 204.
         */
        private Response serveRest(Request request) throws Exception {
            // One main-database connection serves the whole request, from the login to the
            // resource; the finally block returns it to the pool on every path.
            MailSender hub = MailSender.getInstance();
            ConnectionPool db = hub.getDatabase("main");
            Connection con = db.getConnection();
            // Stays null until login succeeds, so the finally block ends only a session that was
            // really opened.
            LoginSession session = null;
            try {
                // The login comes before the resource lookup, so a request without credentials
                // gets 401 even for a resource that does not exist.
                session = login(request, con);
                // For "/rest/v1/Users/5" the split gives "", "rest", "v1", "Users", "5", and the
                // name is "Users". For "/rest/v1/" the trailing empty strings are dropped, so the
                // name is "".
                String[] segments = request.getPath().split("/");
                String name = segments.length > 3 ? segments[3] : "";
                Class<?> resourceClass = null;
                try {
                    // Only word characters pass, so "" or a name with dots never reaches
                    // Class.forName. "Users" becomes the class UsersHandler in BaseRestResource's
                    // package.
                    if (name.matches("\\w+")) resourceClass = Class.forName(BaseRestResource.class.getPackageName() + "." + name + "Handler");
                } catch (ClassNotFoundException e) {
                    // no such resource
                }
                // A class that exists under that name but does not extend BaseRestResource is
                // refused with the same 404 and never instantiated.
                if (resourceClass == null || !BaseRestResource.class.isAssignableFrom(resourceClass)) {
                    throw new ServiceException("No resource " + name, 404);
                }
                // The resource class needs a public no-argument constructor; the reflection
                // exceptions are not caught here.
                BaseRestResource resource = (BaseRestResource) resourceClass.getConstructor().newInstance();
                Map<String, String> values = new HashMap<>();
                // Multi-valued parameters keep only their first value, so "?a=1&a=2" passes a=1.
                request.getParameters().forEach((key, list) -> values.put(key, list.get(0)));
                String accept = request.getHeader("Accept");
                // A substring test: "text/html, application/json" counts as asking for JSON.
                boolean json = accept != null && accept.contains("application/json");
                // Opened once the session is known, so the resource's dependencies see both the
                // connection and the logged-in user.
                hub.initRequestScopedDependencyRegistry(con, session);
                resource.setRequest(request);
                String body = resource.serve(request.getMethod(), request.getPath(), values, session, json, hub, con);
                // A null body from the resource means 204 with no content.
                if (body == null) return new Response(204, null, null);
                // A GET without JSON is labelled HTML. Any other method with a body is labelled
                // JSON whatever the Accept header says.
                return new Response(200, json || !request.getMethod().equals("GET") ? "application/json" : "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
            } catch (BadRequestException e) {
                Response response = Response.text(e.getErrorCode(), e.getMessage());
                return e.getErrorCode() == 401 ? response.addHeader("WWW-Authenticate", "Basic realm=\"SecSigner\"") : response;
            } finally {
                // The session ends and the registry closes before the connection goes back to the
                // pool.
                if (session != null) session.end();
                hub.closeRequestScopedDependencyRegistry();
                db.release(con);
            }
        }

        /**
         * Has the OpenID Connect provider serve {@code /oidc/<org id>/<endpoint>} and its log-in page
         * (no org); a request that it gives no response (the provider is not licensed) is not found.
         */
        private Response serveOidc(Request request) throws Exception {
            // The limit of 4 keeps the rest of the path whole: "/oidc/42/token" gives "", "oidc",
            // "42", "token", and "/oidc/42/a/b" keeps "a/b" as the last part.
            String[] path = request.getPath().split("/", 4);
            // At most 18 digits always fit into a long, so Long.valueOf cannot overflow below.
            boolean org = path.length == 4 && path[2].matches("\\d{1,18}");
            // With an org the endpoint is looked up by the remainder after the org id, otherwise
            // by the whole path.
            OidcEndpoint endpoint = OidcEndpoint.of(org ? path[3] : request.getPath());
            if (endpoint == null) throw new ServiceException("Nothing at " + request.getPath(), 404);
            PortalExchange exchange = new PortalExchange(request);
            RequestParams params = new RequestParams(request);
            // The base path is "/oidc/<org>" for org requests and the request path otherwise; the
            // session comes from the session cookie.
            OidcEndpointHandler handler = new OidcEndpointHandler(exchange, params, new RequestContext(org ? "/oidc/" + path[2] : request.getPath(), null),
                    org ? Long.valueOf(path[2]) : null, BaseSession.find(params.getCookieValue(BaseSession.getSessionCookieName())));
            // The endpoint must be set before processRequest reads it.
            handler.endpoint = endpoint;
            handler.processRequest();
            // A handler that wrote no response leaves null in the exchange, which becomes a 404.
            if (exchange.getResponse() == null) throw new ServiceException("Nothing at " + request.getPath(), 404);
            return exchange.getResponse();
        }

        /**
         * A portfolio view that a QR code links to, {@code /rest/signatureportal/v1/QR/<version>/<viewId>[/Download]}:
         * the public view, or the internal one for a user who logs in with HTTP Basic. GET answers
         * the view as HTML (JSON when the client accepts it), or the portfolio's download.
         */
        private Response serveQrView(Request request) throws Exception {
            MailSender hub = MailSender.getInstance();
            ConnectionPool db = hub.getDatabase("main");
            Connection con = db.getConnection();
            LoginSession session = null;
            try {
                // "/rest/signatureportal/v1/QR/1/abc" splits into seven parts, so segments[6] is
                // the view id "abc"; a shorter path looks for the view id "".
                String[] segments = request.getPath().split("/");
                QRCodeView pattern = new QRCodeView();
                pattern.setViewId(segments.length > 6 ? segments[6] : "");
                // The view is looked up before any login. An empty result becomes 404 below.
                List<QRCodeView> found = new BusinessLogic<>(QRCodeView.class).findByPattern(pattern, con);
                // Sending any Authorization header asks for the internal view. A failed login then
                // ends in 401 and does not fall back to the public view.
                boolean internal = request.getHeader("Authorization") != null;
                if (internal) session = login(request, con);
                hub.initRequestScopedDependencyRegistry(con, session);
                PortfolioViewBase view = found.isEmpty() ? null : QRCodeViewMapper.fromQRCodeView(found.get(0));
                // A view that is missing, unavailable, or not available for this kind of caller
                // gets the same 404.
                if (view == null || view.isUnavailable(con) || !view.isAvailable(internal, con)) {
                    throw new ServiceException("No portfolio view at " + request.getPath(), 404);
                }
                // "Download" must match exactly, including its case.
                if (segments.length > 7 && segments[7].equals("Download")) {
                    try {
                        HttpFile download = (HttpFile) view.getDownloadPayload(internal, con, hub).get("download-portfolio");
                        return new Response(200, download.getContentType(), download.getContent())
                                .addHeader("Content-Disposition", "attachment; filename=\"" + download.getFileName() + "\"");
                    } catch (JobException e) {
                        // Only a JobException from the download is turned into 404 here; other
                        // failures propagate.
                        return Response.text(404, e.getMessage());
                    }
                }
                String language = request.getHeader("Accept-Language");
                // The first tag is used: "de-DE,de;q=0.9" gives de-DE. Without the header the page
                // is in English.
                Locale locale = language == null ? Locale.ENGLISH : Locale.forLanguageTag(language.split("[,;]")[0].trim());
                // Internal callers get the download data and public callers get the view data;
                // both are built for the same portfolio id.
                Map<String, Object> data = internal ? view.buildDownloadData(new Translator(), locale, view.getPortfolioId(), hub, null, con)
                        : view.buildViewData(new Translator(), locale, view.getPortfolioId(), hub, null, con);
                String accept = request.getHeader("Accept");
                if (accept != null && accept.contains("application/json")) {
                    return new Response(200, "application/json", JsonWriter.write(data).getBytes(StandardCharsets.UTF_8));
                }
                // The HTML template is read from the classpath at the path that the view's type
                // names; its "%items%" placeholder receives the rendered items.
                StringBuilder page = new StringBuilder(new String(PortalWebServer.class.getClassLoader()
                        .getResourceAsStream(view.getType().getTemplatePath()).readAllBytes(), StandardCharsets.UTF_8));
                StringBuilder items = new StringBuilder();
                appendHtml(items, data.get("items"));
                StringUtil.replacePlaceholders(page, Map.of("%items%", items));
                return new Response(200, "text/html; charset=UTF-8", page.toString().getBytes(StandardCharsets.UTF_8));
            } catch (BadRequestException e) {
                Response response = Response.text(e.getErrorCode(), e.getMessage());
                return e.getErrorCode() == 401 ? response.addHeader("WWW-Authenticate", "Basic realm=\"SecSigner\"") : response;
            } finally {
                if (session != null) session.end();
                hub.closeRequestScopedDependencyRegistry();
                db.release(con);
            }
        }

        /**
         * Writes the items of a view: a list as a list, a map as its entries, other values as text.
         */
        private static void appendHtml(StringBuilder html, Object value) {
            // Renders recursively, so nested lists and maps become nested ul and dl elements.
            if (value instanceof List) {
                html.append("<ul>");
                for (Object item : (List<?>) value) appendHtml(html.append("<li>"), item);
                html.append("</ul>");
            } else if (value instanceof Map) {
                html.append("<dl>");
                // The TreeMap sorts the entries by key, which needs keys that compare with each
                // other, e.g. all strings.
                for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                    appendHtml(html.append("<dt>").append(entry.getKey()).append("</dt><dd>"), entry.getValue());
                    html.append("</dd>");
                }
                html.append("</dl>");
            } else if (value != null) {
                // "&" is replaced first, so the entities added afterwards are not escaped again:
                // "a<b" becomes "a&lt;b", not "a&amp;lt;b". A null value writes nothing.
                html.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
            }
        }

        /**
         * Has the admin page of {@code /rest/v2/<Name>[/param...]} serve the request
         * ({@link PlaceholderRequest}); the pages belong to no portal.
         */
        private Response servePage(Request request) {
            // "/rest/v2/Users/7/x" splits into "", "rest", "v2", "Users", "7/x", so the page name
            // becomes "/rest/v2/Users".
            String[] path = request.getPath().split("/", 5);
            PortalExchange exchange = new PortalExchange(request);
            RequestParams params = new RequestParams(request);
            new PlaceholderRequest(path.length > 3 ? "/rest/v2/" + path[3] : request.getPath(), exchange, params, null, null,
                    BaseSession.find(params.getCookieValue(BaseSession.getSessionCookieName()))).processRequest();
            return exchange.getResponse();
        }

        /**
         * @return the session of the user that the Basic credentials name.
         * @throws BadRequestException 401 without credentials, for an unknown user or a wrong password.
         */
        static LoginSession login(Request request, Connection con) throws Exception {
            String authorization = request.getHeader("Authorization");
            // The scheme is matched case-insensitively, so "basic ..." passes as well.
            if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
                throw new BadRequestException("Log in with your SecSign ID and password (HTTP Basic)", 401);
            }
            // Base64 that does not decode makes the decoder throw IllegalArgumentException rather
            // than a BadRequestException.
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            // The split is at the first colon, so "alice:p:w" gives the name "alice" and the
            // password "p:w". Without a colon the whole text is the name and the password is "".
            int colon = credentials.indexOf(':');
            String name = colon < 0 ? credentials : credentials.substring(0, colon);
            SecSignID user = DaoFactory.get(SecSignIdDao.class).findByUsername(name, null, false, con);
            // An unknown name gets the same message as a wrong password.
            if (user == null) throw new BadRequestException("Password is not correct for SecSign ID '" + name + "'.", 401);
            // The check is given the client's address and 401 as its status.
            new PasswordChecker().checkPassword(user, colon < 0 ? "" : credentials.substring(colon + 1), request.getClientAddress(), null, true, true, true, true, 401, con);
            return new LoginSession(user);
        }
    }
}
