package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.Map;

import welroren.secsignerext.*;

/**
 * A portal request that answers with a page made from a template: it creates the page for the
 * request ({@link #createSessionTemplate()}), has it serve the request on a connection of the main
 * database and fills the default placeholders ({@link #getDefaultPlaceholders()}) into what it
 * renders (a page, or JSON when it begins with a brace).
 */
public abstract class TemplatePortalRequest extends PortalRequestHandler {

    public TemplatePortalRequest(PortalExchange exchange, RequestParams params, RequestContext context, Long portalId, BaseSession session) {
        super(exchange, params, context, portalId, session);
    }

    /**
     * @return the placeholders (such as {@code %name%}) that every page fills, with their values.
     */
    public abstract Map<String, String> getDefaultPlaceholders();

    /**
     * @return the page that serves the request.
     */
    public abstract AbstractPatternPage createSessionTemplate() throws ClassNotFoundException, InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    /**
     * Serves the request with its page: an unknown page is not found (404), a refused request
     * answers the status of its {@link BadRequestException} and the message.
     */
    @Override
    protected void processRequest() {
        AbstractPatternPage page;
        try {
            // A page that cannot be created, or is of the wrong class, answers 404 before any
            // database connection is opened.
            page = createSessionTemplate();
        } catch (ReflectiveOperationException | ClassCastException e) {
            sendResponse(404, "Nothing at " + getRequestParams().getRequestUri());
            return;
        }
        MailSender hub = MailSender.getInstance();
        // This stays null if opening fails, and the catch and finally blocks then pass null on.
        Connection db = null;
        try {
            db = openConnection(hub);
            StringBuilder body = page.serve(hub, db);
            // Commits before responding. A failed commit ends in the rollback and a 500 instead of
            // a success.
            hub.commit(db);
            if (body == null) {
                // A page that returns null gets 204 with no body.
                getExchange().respond(204, null, null);
            } else {
                StringUtil.fillTemplate(body, getDefaultPlaceholders(), false);
                getExchange().respond(200, body.indexOf("{") == 0 ? "application/json" : "text/html; charset=UTF-8", body.toString());
            }
        } catch (BadRequestException e) {
            hub.rollback(db, "Page request refused: " + e.getMessage(), e);
            // 401 goes through the authentication-failure reply; any other code is sent as the
            // exception gives it.
            if (e.getErrorCode() == 401) sendAuthenticationFailure(401, e.getMessage(), true);
            else sendResponse(e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            hub.rollback(db, "Page request failed", e);
            // String.valueOf sends a null message as the text "null" instead of failing.
            sendResponse(500, String.valueOf(e.getMessage()));
        } finally {
            hub.release(db);
        }
    }

    protected BaseSession getBaseSession() {
        return getSession();
    }

    /**
     * @return the organization (domain) of the request: the portal's.
     */
    protected Long getDomainId() {
        return getPortalId();
    }
}
