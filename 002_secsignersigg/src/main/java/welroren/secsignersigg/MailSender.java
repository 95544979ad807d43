package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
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

    // --- portal requests (OIDC, pattern pages): licence and the transaction of a request ---

    /**
     * @return the licensed options: none.
     */
    public LicenseInfo getLicense() {
        return new LicenseInfo();
    }

    public void commit(Connection con) throws SQLException {
        if (con != null) con.commit();
    }

    /**
     * Rolls back the request's transaction after the failure, which it logs.
     */
    public void rollback(Connection con, String message, Exception cause) {
        Log.error(cause, message);
        try {
            if (con != null) getDatabase("main").rollback(con, cause);
        } catch (SQLException e) {
            Log.error(e, "Rollback failed");
        }
    }

    public void release(Connection con) {
        if (con != null) getDatabase("main").release(con);
    }

    /**
     * @return the reader of the SecSign IDs' mobile devices.
     */
    public MobileDeviceFactory getDeviceFactory() {
        return new MobileDeviceFactory();
    }

    // ---- the AJAX portal ----

    private SecSignIdService portalService;

    /**
     * @return the portal data service, {@link SecSignIdService}.
     */
    public synchronized Object getPortalService() {
        if (portalService == null) portalService = new SecSignIdService(this);
        return portalService;
    }

    /**
     * Runs what the portal's requests left to do when they are done: the mails to send.
     */
    public static void processPendingJobs() {
        ((SecSignIdService) getInstance().getPortalService()).sendPendingMails();
    }

    /**
     * @return the administration of the server: its administrator.
     */
    public Administration getAdministration() {
        return new Administration(this);
    }

    // --- admin pattern pages: this server and its HTTP proxy ---

    /**
     * @return the id of this server, whose FIDO settings the pages show: 1 (one server).
     */
    public Long getServerId(Connection con) {
        return 1L;
    }

    public String getProxyHost() {
        return getConfig().getProxyHost();
    }

    public int getProxyPort() {
        return getConfig().getProxyPort();
    }

    public String getProxyUser() {
        return getConfig().getProxyUser();
    }

    /**
     * @return the lookup of revocation dates in the stored CRLs.
     */
    public CrlDateLookup getCrlDateLookup(Connection con) {
        return new CrlDateLookup();
    }
}
