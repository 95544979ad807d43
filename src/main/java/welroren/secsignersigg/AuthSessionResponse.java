package welroren.secsignersigg;

/**
 * Response 2001 of the binary portal protocol: the status, the expiration time of the new
 * authentication session (milliseconds), its id and its state.
 */
public class AuthSessionResponse extends PortalMessage {

    protected long expirationTime;

    protected long sessionId;

    protected int state;

    public AuthSessionResponse(int status) {
        // The default type 2001; AuthSessionApiResponse passes 3001 through the protected
        // constructor.
        this(2001, status);
    }

    protected AuthSessionResponse(int type, int status) {
        super(type, 1);
        setStatusValue(status);
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Sets the session state that addFields writes, not the message status that setStatusValue
     * sets.
     */
    public void setStatus(int state) {
        this.state = state;
    }

    @Override
    protected void addFields() {
        // Wire order is expiration time, session id, state; subclasses append their fields after
        // these.
        add(expirationTime).add(sessionId).add(state);
    }
}
