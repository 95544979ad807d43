package welroren.secsignersigg;

import java.net.MalformedURLException;
import java.net.URL;

import welroren.http.TCPHostPort;

/**
 * The hosts and directories of the portal that the settings name.
 */
public class PortalHostConfig {

    private final MailSender hub;

    PortalHostConfig(MailSender hub) {
        this.hub = hub;
    }

    /**
     * @return the host and port of the SecSign ID mobile server, which confirms the log-ins
     *         ({@code secsignid.mobile.url}).
     * @throws MalformedURLException when the settings name none or a wrong one.
     */
    public TCPHostPort getMobileHostPort(Long portalId) throws MalformedURLException {
        String url = hub.getConfig().getMobileAppUrl();
        // A missing setting is reported as a MalformedURLException, like an unparsable one, so
        // callers handle a single exception.
        if (url == null) throw new MalformedURLException("The settings give no secsignid.mobile.url");
        URL parsed = new URL(url);
        return new TCPHostPort(parsed.getHost(), parsed.getPort() < 0 ? parsed.getDefaultPort() : parsed.getPort());
    }

    /**
     * @return the directory of the transferred files, the encrypted shares of the starters
     *         ({@code secsignidportal.transferredfiles.contentdir}), or null.
     */
    public String getTransferredFilesContentDir() {
        return hub.getConfig().getTransferredFilesContentDir();
    }
}
