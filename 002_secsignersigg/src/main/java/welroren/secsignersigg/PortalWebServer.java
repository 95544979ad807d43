package welroren.secsignersigg;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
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
        return new PortalConnection(this, socket);
    }

    static class PortalConnection extends WebConnection {

        PortalConnection(PortalWebServer parent, Socket socket) {
            super(parent, socket);
            this.connectionName = "Portal-Conn-" + this.connectionId;
            setName(parent.getName() + ">" + getPeerAddress());
        }

        @Override
        protected ConnectionHandler createHandler() {
            return new PortalHandler(this);
        }
    }

    static class PortalHandler extends ConnectionHandler {

        PortalHandler(WebConnection connection) {
            super(connection);
        }

        @Override
        protected Response handle(Request request) throws Exception {
            if (request.getPath().startsWith("/rest/v1/")) return serveRest(request);
            if (request.getPath().startsWith("/oidc/")) return serveOidc(request);
            if (request.getPath().startsWith(PatternPageFactory.PREFIX)) return servePage(request);
            throw new ServiceException("Nothing at " + request.getPath(), 404);
        }

        /**
         * Logs the user in, then has the resource serve the request: GET answers 200 with HTML (JSON
         * when the client accepts it), POST and DELETE 204.
         */
        private Response serveRest(Request request) throws Exception {
            MailSender hub = MailSender.getInstance();
            ConnectionPool db = hub.getDatabase("main");
            Connection con = db.getConnection();
            LoginSession session = null;
            try {
                session = login(request, con);
                String[] segments = request.getPath().split("/");
                String name = segments.length > 3 ? segments[3] : "";
                Class<?> resourceClass = null;
                try {
                    if (name.matches("\\w+")) resourceClass = Class.forName(BaseRestResource.class.getPackageName() + "." + name + "Handler");
                } catch (ClassNotFoundException e) {
                    // no such resource
                }
                if (resourceClass == null || !BaseRestResource.class.isAssignableFrom(resourceClass)) {
                    throw new ServiceException("No resource " + name, 404);
                }
                BaseRestResource resource = (BaseRestResource) resourceClass.getConstructor().newInstance();
                Map<String, String> values = new HashMap<>();
                request.getParameters().forEach((key, list) -> values.put(key, list.get(0)));
                String accept = request.getHeader("Accept");
                boolean json = accept != null && accept.contains("application/json");
                hub.initRequestScopedDependencyRegistry(con, session);
                String body = resource.serve(request.getMethod(), request.getPath(), values, session, json, hub, con);
                if (body == null) return new Response(204, null, null);
                return new Response(200, json ? "application/json" : "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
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
         * Has the OpenID Connect provider serve {@code /oidc/<org id>/<endpoint>}; a request that it
         * gives no response (the provider is not licensed) is not found.
         */
        private Response serveOidc(Request request) throws Exception {
            String[] path = request.getPath().split("/", 4);
            OidcEndpoint endpoint = path.length == 4 && path[2].matches("\\d{1,18}") ? OidcEndpoint.of(path[3]) : null;
            if (endpoint == null) throw new ServiceException("Nothing at " + request.getPath(), 404);
            RequestContext2 exchange = new RequestContext2(request);
            RequestParams params = new RequestParams(request);
            OidcEndpointHandler handler = new OidcEndpointHandler(exchange, params, new RequestContext("/oidc/" + path[2], null),
                    Long.valueOf(path[2]), BaseSession.find(params.getCookieValue(BaseSession.getSessionCookieName())));
            handler.endpoint = endpoint;
            handler.processRequest();
            if (exchange.getResponse() == null) throw new ServiceException("Nothing at " + request.getPath(), 404);
            return exchange.getResponse();
        }

        /**
         * Has the admin page of {@code /rest/v2/<Name>[/param...]} serve the request
         * ({@link PlaceholderRequest}); the pages belong to no portal.
         */
        private Response servePage(Request request) {
            String[] path = request.getPath().split("/", 5);
            RequestContext2 exchange = new RequestContext2(request);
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
            if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
                throw new BadRequestException("Log in with your SecSign ID and password (HTTP Basic)", 401);
            }
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            String name = colon < 0 ? credentials : credentials.substring(0, colon);
            SecSignID user = DaoFactory.get(SecSignIdDao.class).findByUsername(name, null, false, con);
            if (user == null) throw new BadRequestException("Password is not correct for SecSign ID '" + name + "'.", 401);
            new PasswordChecker().checkPassword(user, colon < 0 ? "" : credentials.substring(colon + 1), request.getClientAddress(), null, true, true, true, true, 401, con);
            return new LoginSession(user);
        }
    }
}
