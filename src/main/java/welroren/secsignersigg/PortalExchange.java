package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import welroren.secsignerext.*;

/**
 * One HTTP exchange of the portal server: the request as received and the response that the
 * request handler gives (null until it gives one).
 */
public class PortalExchange {

    final ConnectionHandler.Request request;

    ConnectionHandler.Response response;

    /**
     * The Set-Cookie headers of the response.
     */
    final List<String> cookies = new ArrayList<>();

    public PortalExchange(ConnectionHandler.Request request) {
        this.request = request;
    }

    /**
     * Sets the response: a body of the content type (none when the body is null).
     *
     * @return the response, to add headers to.
     */
    ConnectionHandler.Response respond(int status, String contentType, String body) {
        // A null body also drops the content type, so a bodiless response carries neither.
        response = new ConnectionHandler.Response(status, body == null ? null : contentType,
                body == null ? null : body.getBytes(StandardCharsets.UTF_8));
        // The cookies are copied into the response here, so a cookie must be added to the list
        // before respond is called. One added later never reaches this response.
        cookies.forEach(cookie -> response.addHeader("Set-Cookie", cookie));
        return response;
    }

    /**
     * @return the response that the handler gave, or null.
     */
    public ConnectionHandler.Response getResponse() {
        return response;
    }
}
