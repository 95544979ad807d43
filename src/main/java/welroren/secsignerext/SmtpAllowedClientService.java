package welroren.secsignerext;

import java.util.List;

/**
 * The SMTP clients that may deliver documents to an inbox.
 */
public interface SmtpAllowedClientService {

    /**
     * @return the addresses of the clients allowed for the inbox config.
     */
    List<String> getAllowedClients(Long inboxConfigId);

    /**
     * Allows the clients of the server's settings for the inbox config.
     */
    void assignInboxConfig(Long inboxConfigId) throws DbException;

    /**
     * Replaces the clients allowed for the inbox config.
     */
    void updateAllowedClients(List<String> allowedClients, Long inboxConfigId) throws DbException, JobException;
}
