package welroren.secsignersigg;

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

    private final long sessionId;

    private int state;

    public AuthSessionInfo(long sessionId, int state) {
        this.sessionId = sessionId;
        this.state = state;
        OPEN.put(sessionId, this);
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
