package welroren.secsignersigg;

import java.security.SecureRandom;
import java.sql.Connection;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.secsignerext.*;

/**
 * A browser session of the portal, kept in memory under a random id that the session cookie
 * carries.
 */
public class BaseSession {

    /**
     * The open sessions by id.
     */
    static final Map<String, BaseSession> SESSIONS = new ConcurrentHashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String sessionId;

    private final String secSignId;

    private final Map<String, String> attributes = new ConcurrentHashMap<>();

    /**
     * The authentication session of the log-in, or null.
     */
    protected AuthSessionInfo authSessionInfo;

    /**
     * Opens a session of the SecSign ID (null before the log-in).
     */
    public BaseSession(String secSignId) {
        // 16 random bytes give an id of 32 lower-case hex characters.
        byte[] id = new byte[16];
        RANDOM.nextBytes(id);
        this.sessionId = HexFormat.of().formatHex(id);
        this.secSignId = secSignId;
        // Registered at construction, so find sees a session until invalidate removes it.
        SESSIONS.put(sessionId, this);
    }

    /**
     * @return the name of the cookie that carries the session id.
     */
    public static String getSessionCookieName() {
        return "secsign-portal-server-session-id";
    }

    /**
     * @return the open session of the id, or null.
     */
    static BaseSession find(String sessionId) {
        // A request without a cookie gives a null id, which ConcurrentHashMap.get would reject
        // with an exception.
        return sessionId == null ? null : SESSIONS.get(sessionId);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSecSignId() {
        return secSignId;
    }

    public String getUsername() {
        return getSecSignId();
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        // ConcurrentHashMap takes no null values, so setting null removes the attribute instead.
        if (value == null) attributes.remove(name); else attributes.put(name, value);
    }

    public AuthSessionInfo getAuthSessionInfo() {
        return authSessionInfo;
    }

    /**
     * Closes the session.
     */
    public void invalidate() {
        // Only removes the entry from the map; references that callers still hold keep working.
        SESSIONS.remove(sessionId);
    }

    /**
     * Closes the session.
     */
    public void destroy(Connection con) {
        // Closes the session like invalidate and adds a debug log line.
        invalidate();
        Log.debug("Session " + sessionId + " destroyed");
    }
}
