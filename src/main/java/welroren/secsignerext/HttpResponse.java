package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

/**
 * This internal class contains the data of a processed HTTP response.
 */
public class HttpResponse {
    private String url;
    private String etag;
    /**
     * Maps each Link relation name to its target URL; a later header with the same rel overwrites
     * an earlier one.
     */
    private Map<String, String> links = new HashMap<>();
    private JsonObject headers;
    byte[] content;

    /**
     * Constructs a new HttpResponse.
     *
     * @param url the resulting URL.
     * @param etag the etag computed by the server.
     * @param linkheaders the values of the HTTP Link headers returned
     * @param headers the headers from response
     * @param content the processed content of the response.
     */
    public HttpResponse(String url, String etag, String[] linkheaders, JsonObject headers, byte[] content) {
        this.url = url;
        this.etag = etag;
        this.headers = headers;
        this.content = content;
        // A null array means no Link headers and leaves the map empty.
        if (linkheaders!=null) {
            for (String linkheader:linkheaders) {
                // Only the first semicolon splits URL from relation, so a header like "<a>;
                // rel=\"next\"" yields "a" and "rel=\"next\"".
                int pos=linkheader.indexOf(';');
                if (0>pos) {
                    Log.warn("No ; found in HTTP Link header: "+linkheader);
                } else {
                    String linkUrl = linkheader.substring(0, pos).trim();
                    if (linkUrl.startsWith("<") && linkUrl.endsWith(">")) {
                        linkUrl=linkUrl.substring(1, linkUrl.length()-1);
                        String rel = linkheader.substring(pos+1).trim();
                        // A relation without the rel= prefix is logged and skipped.
                        if (!rel.startsWith("rel=\"")) {
                            Log.warn("Relation does not start with rel= in HTTP Link header: "+linkheader);
                            continue;
                        }
                        // Drops the six-character prefix rel=" and the closing quote, e.g.
                        // rel="next" becomes next.
                        rel=rel.substring(5, rel.length()-1);
                        Log.debug("rel="+rel+", target="+linkUrl);
                        links.put(rel, linkUrl);
                    } else {
                        Log.warn("URL not enclosed in <> in HTTP Link header: "+linkheader);
                    }
                }
            }
        }
    }

    /**
     * Retrieves the URL of the request that was processed.
     *
     * @return the URL.
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Retrieves the ETag hash code as computed by the server.
     *
     * @return the ETag.
     */
    public String getEtag() {
        return etag;
    }

    /**
     * Retrieves the headers.
     *
     * @return the headers.
     */
    public JsonObject getHeaders() {
        return this.headers;
    }

    /**
     * Retrieves the content as returned by the server.
     *
     * @return the content as byte array.
     */
    public byte[] getContent() {
        return content;
    }
}
