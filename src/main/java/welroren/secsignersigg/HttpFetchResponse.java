package welroren.secsignersigg;

/**
 * The answer of a server to {@link HttpFetcher#fetch}.
 */
public class HttpFetchResponse {

    private final byte[] body;

    HttpFetchResponse(byte[] body) {
        // Only the body is kept; the status and headers are not.
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }
}
