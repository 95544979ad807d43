package welroren.secsignersigg;

import java.net.InetAddress;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * The session of a visitor who opened a shared-access link (session type 5): it acts under the
 * donor's SecSign ID with the link's secret and password, from one client address.
 */
public class ExtLinkSession extends ApiSession {

    /**
     * The client address is fixed at creation and stays the same for the whole session.
     */
    private final InetAddress clientAddress;

    private SharedAccess sharedAccess;

    private String secret;

    private String password;

    /**
     * The session runs under the donor's SecSign ID, not the visitor's.
     */
    public ExtLinkSession(String donorSecSignId, InetAddress clientAddress) {
        super(donorSecSignId);
        this.clientAddress = clientAddress;
    }

    public SharedAccess getSharedAccess() {
        return sharedAccess;
    }

    public void setSharedAccess(SharedAccess sharedAccess) {
        this.sharedAccess = sharedAccess;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public InetAddress getClientAddress() {
        return clientAddress;
    }

    /**
     * @return the URL of the link, to which the parameters of a shared item are appended.
     */
    public String getLinkUrl() {
        // setSharedAccess must have been called first; before that, this throws
        // NullPointerException.
        return sharedAccess.getUrl();
    }

    /**
     * Ends the session.
     */
    public void end() {
        invalidate();
    }
}
