package welroren.secsignersigg;

import java.util.Map;
import java.util.Properties;

import welroren.secsignerext.*;

/**
 * The server hub as the portal part sees it; the same object as {@link ServerContext#current()}.
 */
public class MailSender extends ServerContext {

    public MailSender(Properties settings, Map<String, ConnectionPool> databases) {
        super(settings, databases);
    }

    public static MailSender getInstance() {
        return (MailSender) ServerContext.getInstance();
    }

    /**
     * @return the pool of the portal database, which holds the SecSign ID data.
     */
    public ConnectionPool getIdDatabase() {
        return getDatabase("portaldb");
    }
}
