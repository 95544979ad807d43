package welroren.secsignersigg;

/**
 * What the portal knows of the client from its User-Agent header.
 */
public class ClientInfo {

    private final String userAgent;

    public ClientInfo(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * @return whether the client named itself.
     */
    public boolean isKnownClient() {
        return userAgent != null && !userAgent.isBlank();
    }

    public boolean isMobileDevice() {
        // The match is case-insensitive and may fall anywhere in the header. A missing or blank
        // header never counts as mobile.
        return isKnownClient() && userAgent.matches("(?i).*(mobile|android|iphone|ipad).*");
    }
}
