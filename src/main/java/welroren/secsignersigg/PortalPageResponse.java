package welroren.secsignersigg;

import java.sql.Connection;

/**
 * The portal page: who is logged in, and the messages that the last requests left for it. The
 * page's data comes from the AJAX requests (see the README).
 */
public class PortalPageResponse extends PortalResponse {

    public PortalPageResponse(PortalRequestHandler handler, Connection connection) {
        super(handler);
    }

    @Override
    void send(PortalExchange exchange) {
        StringBuilder body = new StringBuilder();
        BaseSession session = handler.getSession();
        // A logged-in API session (no log-in pending) shows its SecSign ID and page messages. A
        // session with a pending log-in shows only the state of its authentication session.
        if (session instanceof ApiSession && session.getAuthSessionInfo() == null) {
            body.append("<p id=\"secsignid\">").append(html(session.getSecSignId())).append("</p>\n");
            for (String key : new String[] {"message", "errormsg"}) {
                String text = session.getAttribute(key);
                if (text != null) body.append("<p class=\"").append(key).append("\">").append(html(text)).append("</p>\n");
                // Each message is cleared once read, so it appears on one page only, even when it
                // was null.
                session.setAttribute(key, null);
            }
        } else if (session != null && session.getAuthSessionInfo() != null) {
            body.append("<p id=\"authsession\">").append(session.getAuthSessionInfo().getState()).append("</p>\n");
        }
        sendPage(exchange, "SecSign ID Portal", body.toString());
    }
}
