package welroren.secsignersigg;

/**
 * The web resource context of a portal request: the base path that the request's pages and
 * templates live under, and the path of the server certificate (null when none).
 */
public class RequestContext {

    private final String basePath;

    private final String certificatePath;

    /**
     * Both values are stored as given. certificatePath is null when there is no server
     * certificate.
     */
    public RequestContext(String basePath, String certificatePath) {
        this.basePath = basePath;
        this.certificatePath = certificatePath;
    }

    public String getBasePath() {
        return basePath;
    }
}
