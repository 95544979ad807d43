package welroren.secsignerext;

import java.util.Properties;

/**
 * The server settings that the code reads, from the settings file.
 */
public class ServerConfig {

    /**
     * Every getter reads these properties on each call; no value is cached.
     */
    private final Properties settings;

    public ServerConfig(Properties settings) {
        this.settings = settings;
    }

    /**
     * @return the value of the key, or the default when the settings do not name it.
     */
    protected int getInt(String key, int defaultValue) {
        String value = settings.getProperty(key);
        // A blank value counts as unset; a non-number throws NumberFormatException. E.g. " 8 "
        // gives 8.
        return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value.trim());
    }

    protected String getString(String key, String defaultValue) {
        String value = settings.getProperty(key);
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        String value = settings.getProperty(key);
        // A blank value gives the default, but any other text than "true" (in any case) reads as
        // false; e.g. "yes" gives false.
        return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * @return the name of the administrator that the start creates in an empty database.
     */
    public String getAdminName() {
        // Read raw, unlike the typed getters: a blank value stays blank instead of falling back to
        // "admin", and nothing is trimmed.
        return settings.getProperty("admin.name", "admin");
    }

    public String getAdminPassword() {
        // Null when unset; the value is not trimmed.
        return settings.getProperty("admin.password");
    }

    /**
     * Soft keys are a licensed option; there is no licence, so they are off.
     */
    public boolean isSoftKeyEnabled() {
        return false;
    }

    /**
     * @return how many connections a JDBC session opens at once (key {@code jdbc.connectionLimit}, default 5).
     */
    public int getConnectionLimit() {
        return getInt("jdbc.connectionLimit", 5);
    }

    /**
     * @return whether the data of inactive external users may be deleted
     *         ({@code jobs.externalUserDataDeletion.enabled}, default false).
     */
    public boolean isExternalUserDataDeletionEnabled() {
        return getBoolean("jobs.externalUserDataDeletion.enabled", false);
    }

    /**
     * @return how often the scheduler reads the started schedules, in seconds
     *         ({@code scheduler.pollSeconds}, default 60).
     */
    public int getSchedulerPollSeconds() {
        return getInt("scheduler.pollSeconds", 60);
    }

    /**
     * @return the URL of the timestamp server (TSA) of the workflow signatures
     *         ({@code oversig.timestampServerUrl}); blank when there is none.
     */
    public String getOversigTimeStampServerUrl() {
        return getString("oversig.timestampServerUrl", "");
    }

    /**
     * @return whether the server validates certificates ({@code features.certValidation}, default false).
     */
    public boolean isCertValidationEnabled() {
        return getBoolean("features.certValidation", false);
    }

    /**
     * @return whether the server seals documents and protocols ({@code features.sealing}, default false).
     */
    public boolean isSealingEnabled() {
        return getBoolean("features.sealing", false);
    }

    /**
     * @return the address of the portal HTTP server: {@code http://<web.host>:<portal.http.port>}.
     */
    public String getPortalUrl() {
        return "http://" + getString("web.host", "127.0.0.1") + ":" + getInt("portal.http.port", 0);
    }

    // ---- the AJAX portal (SecSignIdPortalHandler, SecSignIdService) ----

    /**
     * @return whether the portal database (portaldb) holds the portal data ({@code portaldb.active}, default true).
     */
    public boolean isSecSignIdDatabaseActive() {
        return getBoolean("portaldb.active", true);
    }

    /**
     * @return the directory of the signing client's files ({@code secsigner.directory}); null for none.
     */
    public String getSecSignerDirectory() {
        return getString("secsigner.directory", null);
    }

    /**
     * @return the bytes that each SecSign ID may store in the portal ({@code portal.quotaBytes}, default 100 MB).
     */
    public long getPortalQuotaBytes() {
        // The default 104857600 is 100 × 1024 × 1024. A blank value gives the default; a
        // non-number throws NumberFormatException.
        return Long.parseLong(getString("portal.quotaBytes", "104857600"));
    }

    /**
     * @return the SMTP server that the portal sends its mails through ({@code mail.smtp.host}, default 127.0.0.1).
     */
    public String getSmtpHost() {
        return getString("mail.smtp.host", "127.0.0.1");
    }

    public int getSmtpPort() {
        // Defaults to 25 when the key is unset or blank.
        return getInt("mail.smtp.port", 25);
    }

    /**
     * @return the sender address of the portal's mails ({@code mail.from}, default portal@localhost).
     */
    public String getMailFrom() {
        return getString("mail.from", "portal@localhost");
    }

    /**
     * @return the URL of the SecSign ID mobile app that accepts or denies the portal's log-ins
     *         ({@code secsignid.mobile.url}); null for none, then log-ins stay pending.
     */
    public String getMobileAppUrl() {
        return getString("secsignid.mobile.url", null);
    }

    /**
     * @return the key of the HMACs that protect exported settings ({@code settings.hmacKey}); none refuses exports and imports.
     */
    public String getSettingsHmacKey() {
        return getString("settings.hmacKey", null);
    }

    // --- outside HTTP downloads (FIDO metadata): the HTTP proxy and how to reach it ---

    /**
     * @return whether downloads use the JDK's URL connection rather than asking the proxy for the URL.
     */
    public boolean isUseJdkUrlConnection() {
        return getBoolean("http.useJdkUrlConnection", false);
    }

    /**
     * @return the HTTP proxy of downloads, or null for none.
     */
    public String getProxyHost() {
        return getString("http.proxyHost", null);
    }

    public int getProxyPort() {
        return getInt("http.proxyPort", 8080);
    }

    public String getProxyUser() {
        return getString("http.proxyUser", null);
    }

    // ---- the binary portal protocol ----

    /**
     * @return whether the server is in maintenance mode and serves no portal client
     *         ({@code server.maintenance}, default false).
     */
    public boolean isMaintenanceMode() {
        return getBoolean("server.maintenance", false);
    }

    /**
     * @return the directory of the starters' encrypted shares
     *         ({@code secsignidportal.transferredfiles.contentdir}), or null.
     */
    public String getTransferredFilesContentDir() {
        return getString("secsignidportal.transferredfiles.contentdir", null);
    }

    /**
     * @return the portal's URL for the Portal Desktop app, or null without {@code portal.http.port}.
     */
    public String getPortalDesktopBaseUrl() {
        // A blank port counts as unset here, so the result is null rather than a URL with port 0.
        return getString("portal.http.port", null) == null ? null : getPortalUrl() + "/portal";
    }

    /**
     * @return the mail settings: these settings.
     */
    public ServerConfig getMailConfiguration() {
        return this;
    }

    /**
     * @return the sender of the administrator's mails ({@code secappserver.mail.admin.from}), or null.
     */
    public String getAdminFromAddress() {
        return getString("secappserver.mail.admin.from", null);
    }
}
