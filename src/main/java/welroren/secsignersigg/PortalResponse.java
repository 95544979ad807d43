package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

import welroren.secsignerext.*;

/**
 * The answer of a portal page request (a page, a download): {@link #send} gives it to the exchange.
 */
public abstract class PortalResponse {

    protected final PortalRequestHandler handler;

    protected PortalResponse(PortalRequestHandler handler) {
        this.handler = handler;
    }

    /**
     * Sets the response of the exchange.
     */
    abstract void send(PortalExchange exchange);

    /**
     * Sets the response with the cookies that the handler set.
     *
     * @return the response, to add headers to.
     */
    static ConnectionHandler.Response respond(PortalExchange exchange, int status, String contentType, byte[] body) {
        exchange.response = new ConnectionHandler.Response(status, contentType, body);
        // Every queued cookie becomes its own Set-Cookie header. Cookies queued after this call
        // are not sent with this response.
        exchange.cookies.forEach(cookie -> exchange.response.addHeader("Set-Cookie", cookie));
        return exchange.response;
    }

    /**
     * Answers an HTML page of the title and body (HTML), with the page messages of the request.
     */
    void sendPage(PortalExchange exchange, String title, String body) {
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(html(title))
                .append("</title></head><body>\n<h1>").append(html(title)).append("</h1>\n");
        // The handler's messages come before the body, each escaped. The body itself is inserted
        // as given.
        for (ErrorMessage message : handler.getErrorMessages()) page.append("<p class=\"error\">").append(html(message.getText())).append("</p>\n");
        page.append(body).append("</body></html>\n");
        respond(exchange, 200, "text/html; charset=UTF-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String html(String text) {
        // & is replaced first so the entities added afterwards are not escaped again. For example,
        // a<"b" gives a&lt;&quot;b&quot;, and null gives "".
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
