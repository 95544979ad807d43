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

    /**
     * Fails with a ClassCastException when the current context is not a MailSender.
     */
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
        // A new, empty licence on every call, so no option is ever licensed.
        return new LicenseInfo();
    }

    public void commit(Connection con) throws SQLException {
        // A null connection is skipped, so callers can commit without checking for null first.
        if (con != null) con.commit();
    }

    /**
     * Rolls back the request's transaction after the failure, which it logs.
     */
    public void rollback(Connection con, String message, Exception cause) {
        // Logged before the rollback, so the cause is recorded even when the rollback fails.
        Log.error(cause, message);
        try {
            // Rollback errors are logged, not thrown, so the caller's original failure stays the
            // one reported.
            if (con != null) getDatabase("main").rollback(con, cause);
        } catch (SQLException e) {
            Log.error(e, "Rollback failed");
        }
    }

    public void release(Connection con) {
        // Null is ignored, so release can run even when no connection was obtained.
        if (con != null) getDatabase("main").release(con);
    }

    /**
     * @return the reader of the SecSign IDs' mobile devices.
     */
    public MobileDeviceFactory getDeviceFactory() {
        // A new factory is created on every call.
        return new MobileDeviceFactory();
    }

    // ---- the AJAX portal ----

    private SecSignIdService portalService;

    /**
     * @return the portal data service, {@link SecSignIdService}.
     */
    public synchronized Object getPortalService() {
        // Synchronized so that concurrent first calls create only one service.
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
        // A new Administration is created on every call.
        return new Administration(this);
    }

    // --- admin pattern pages: this server and its HTTP proxy ---

    /**
     * @return the id of this server, whose FIDO settings the pages show: 1 (one server).
     */
    public Long getServerId(Connection con) {
        // Always 1, whatever the connection, so the pages treat this as the only server.
        return 1L;
    }

    public String getProxyHost() {
        // Read from the server configuration; a blank host means no proxy to HttpFetcher.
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

    // ---- the binary portal protocol (PortalClientHandler) ----

    public ConnectionPool getConnectionPool(String name) {
        return getDatabase(name);
    }

    /**
     * @return what rolls back the portal database's transactions.
     */
    public ConnectionPool getTransactionHelper() {
        // The same "portaldb" pool as getIdDatabase, so rollbacks go to the portal database.
        return getDatabase("portaldb");
    }

    public PortalHostConfig getHostConfig() {
        return new PortalHostConfig(this);
    }

    /**
     * @return the portal data service, the same as {@link #getPortalService()}.
     */
    public Object getSecSignIdService() {
        return getPortalService();
    }

    public ServerConfig getConfiguration() {
        return getConfig();
    }

    /**
     * @return whether requests of the client are served: none in maintenance mode ({@code server.maintenance}).
     */
    public boolean acceptsRequestsFrom(java.net.InetAddress client) {
        // The client address is not consulted: maintenance mode alone turns every client away.
        return !getConfig().isMaintenanceMode();
    }

    /**
     * Sends a mail with the files attached through the SMTP server of the settings.
     */
    public void sendMail(String to, String subject, String text, String from, java.io.File[] attachments) throws ProcessingException {
        Properties props = new Properties();
        // Only the SMTP host and port are set; no further mail properties are given.
        props.setProperty("mail.smtp.host", getConfig().getSmtpHost());
        props.setProperty("mail.smtp.port", String.valueOf(getConfig().getSmtpPort()));
        try {
            jakarta.mail.internet.MimeMessage mail = new jakarta.mail.internet.MimeMessage(jakarta.mail.Session.getInstance(props));
            mail.setFrom(new jakarta.mail.internet.InternetAddress(from));
            // The text is parsed as a comma-separated address list, so several recipients may be
            // given.
            mail.setRecipients(jakarta.mail.Message.RecipientType.TO, to);
            // UTF-8 lets the subject and the text carry any characters.
            mail.setSubject(subject, "UTF-8");
            jakarta.mail.internet.MimeMultipart parts = new jakarta.mail.internet.MimeMultipart();
            jakarta.mail.internet.MimeBodyPart body = new jakarta.mail.internet.MimeBodyPart();
            body.setText(text, "UTF-8");
            parts.addBodyPart(body);
            // A null attachments array sends the text alone.
            for (java.io.File file : attachments == null ? new java.io.File[0] : attachments) {
                jakarta.mail.internet.MimeBodyPart part = new jakarta.mail.internet.MimeBodyPart();
                // A missing or unreadable file fails the whole send with an IOException, which is
                // wrapped below.
                part.attachFile(file);
                parts.addBodyPart(part);
            }
            mail.setContent(parts);
            // Transport.send connects, sends and closes; a failure comes as a MessagingException.
            jakarta.mail.Transport.send(mail);
        } catch (jakarta.mail.MessagingException | java.io.IOException e) {
            // Both kinds of failure become one ProcessingException that names the recipient and
            // keeps the cause.
            throw new ProcessingException("Cannot send the mail to " + to + ": " + e.getMessage(), e);
        }
    }
}
