package welroren.secsignersigg;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of a SecSign ID authentication session, which the user accepts or denies on his
 * mobile device: 1 pending, 2 denied, 3 authenticated, 4 cancelled, 6 expired.
 */
public class AuthSessionInfo {

    /**
     * The open authentication sessions by id.
     */
    static final Map<Long, AuthSessionInfo> OPEN = new ConcurrentHashMap<>();

    /**
     * How long the user has to answer an authentication session.
     */
    static final long ANSWER_MILLIS = 5 * 60 * 1000;

    private final long sessionId;

    private int state;

    /**
     * Fixed when the object is built. For example, created at time t (milliseconds), the user may
     * answer until t + 300000, five minutes later.
     */
    private final long expirationTime = System.currentTimeMillis() + ANSWER_MILLIS;

    public AuthSessionInfo(long sessionId, int state) {
        this.sessionId = sessionId;
        this.state = state;
        // Every new session registers itself here; a session with the same id replaces the earlier
        // entry.
        OPEN.put(sessionId, this);
    }

    /**
     * Starts an authentication session (1, pending) of the SecSign ID's log-in at the service,
     * which the user accepts (3) or denies (2) on his mobile app ({@code secsignid.mobile.url}).
     */
    static AuthSessionInfo start(String secSignId, String serviceName) {
        // The mask clears the sign bit, so the id is never negative. For example, a random -1
        // becomes Long.MAX_VALUE.
        AuthSessionInfo info = new AuthSessionInfo(new java.security.SecureRandom().nextLong() & Long.MAX_VALUE, 1);
        String url = MailSender.getInstance().getConfig().getMobileAppUrl();
        // Without a configured mobile app URL the session stays pending (1) and no request is
        // sent.
        if (url == null) return info;
        try {
            // URLEncoder turns spaces into "+", as form encoding expects; the session id is a
            // plain positive number and is not encoded.
            String form = "secsignid=" + URLEncoder.encode(secSignId, StandardCharsets.UTF_8) + "&authsessionid=" + info.getSessionId()
                    + "&service=" + URLEncoder.encode(serviceName, StandardCharsets.UTF_8);
            // Blocks the caller until the answer comes or the 10 second timeout ends. Surrounding
            // white space of the answer is trimmed.
            String answer = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
                    .header("Content-Type", "application/x-www-form-urlencoded").timeout(java.time.Duration.ofSeconds(10))
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(form)).build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body().trim();
            // Only the exact answers "accept" and "deny" change the state; any other text leaves
            // it pending.
            if (answer.equals("accept")) info.setState(3);
            else if (answer.equals("deny")) info.setState(2);
        } catch (Exception e) {
            // Any failure, the timeout included, is only logged; the session is still returned, as
            // pending.
            welroren.secsignerext.Log.warn("The mobile app at " + url + " did not answer the log-in of '" + secSignId + "': " + e);
        }
        return info;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getState() {
        return state;
    }

    /**
     * @return the state, as the binary portal protocol names it.
     */
    public int getStatus() {
        // The same value as getState, under the name the protocol uses.
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * @return until when (milliseconds) the user may answer.
     */
    public long getExpirationTime() {
        return expirationTime;
    }

    /**
     * @return the id of the request that the mobile app answers: the session id in hex.
     */
    public String getRequestId() {
        // Lower-case hex without leading zeros. For example, session id 255 gives "ff".
        return Long.toHexString(sessionId);
    }
}
