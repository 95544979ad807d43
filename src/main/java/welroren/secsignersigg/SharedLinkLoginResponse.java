/*
 * Renders a password form for a shared-access link that posts back to /portal as a
 * viewsharedcontent request.
 */
package welroren.secsignersigg;

import java.sql.Connection;

/**
 * The page that asks a visitor of a shared-access link for its password.
 */
public class SharedLinkLoginResponse extends PortalResponse {

    private final String secret;

    public SharedLinkLoginResponse(PortalRequestHandler handler, String secret, Connection connection) {
        super(handler);
        this.secret = secret;
    }

    @Override
    void send(PortalExchange exchange) {
        // The secret goes back in a hidden field, escaped, so the posted password arrives with the
        // link it belongs to.
        sendPage(exchange, "Shared content", "<form method=\"post\" action=\"/portal\">\n<input type=\"hidden\" name=\"request\" value=\"viewsharedcontent\">\n"
                + "<input type=\"hidden\" name=\"secret\" value=\"" + html(secret) + "\">\n<input type=\"password\" name=\"pwd\">\n"
                + "<input type=\"submit\" value=\"OK\">\n</form>\n");
    }
}
