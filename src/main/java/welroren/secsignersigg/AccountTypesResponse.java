package welroren.secsignersigg;

import java.sql.Connection;

/**
 * The page of the account types: every account is a basic one, since there is no billing; it
 * shows the storage that an account has.
 */
public class AccountTypesResponse extends PortalResponse {

    /**
     * The session and connection are not used; the page shows only the configured quota.
     */
    public AccountTypesResponse(PortalRequestHandler handler, ApiSession session, Connection connection) {
        super(handler);
    }

    @Override
    void send(PortalExchange exchange) {
        // The quota comes from the mail sender's configuration and is shown in bytes.
        sendPage(exchange, "Account types", "<p id=\"basic\">basic: " + MailSender.getInstance().getConfig().getPortalQuotaBytes() + " bytes</p>\n");
    }
}
