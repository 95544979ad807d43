package welroren.secsignersigg;

/**
 * URL helpers.
 */
public final class UrlHelper {

    private UrlHelper() {
    }

    /**
     * @return the scheme, host and port of the URL ({@code http://host:port}), without path or query.
     */
    public static String getBaseUrl(String url) {
        int start = url.indexOf("://");
        int end = url.indexOf('/', start < 0 ? 0 : start + 3);
        return end < 0 ? url : url.substring(0, end);
    }

    /**
     * @return the portal's URL for the Portal Desktop app, or null without {@code portal.http.port}.
     */
    public static String getPortalDesktopBaseUrl(Long portalId) {
        return MailSender.getInstance().getConfig().getPortalDesktopBaseUrl();
    }
}
