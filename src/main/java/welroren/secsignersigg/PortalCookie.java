package welroren.secsignersigg;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A cookie that a portal response sets.
 */
public class PortalCookie {

    private final String header;

    /**
     * @param path       the path of the cookie, "/" for null.
     * @param persistent whether it outlives the browser session (one year).
     */
    public PortalCookie(String name, String value, String path, boolean persistent, boolean secure, boolean httpOnly) {
        // The value is URL-encoded as UTF-8, so a space becomes "+" and ";" becomes "%3B" and
        // cannot end the attribute early. A null value gives an empty one. Max-Age 31536000 is 365
        // × 24 × 3600 seconds.
        this.header = name + "=" + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8) + "; Path=" + (path == null ? "/" : path)
                + (persistent ? "; Max-Age=31536000" : "") + (secure ? "; Secure" : "") + (httpOnly ? "; HttpOnly" : "");
    }

    /**
     * @return the value of the Set-Cookie header.
     */
    public String toHeader() {
        return header;
    }
}
