package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A request of the Portal Desktop app or the Portal Api. Its body begins with the client's version
 * (at least 65536; the lowest bit set for the Api) and the session cookie (bytes; empty before the
 * log-in), then the request's own fields, which a subclass reads in {@link #readFields}.
 */
public abstract class PortalApiDesktopRequest extends PortalMessage {

    private int clientVersion;

    private byte[] sessionCookie;

    public PortalApiDesktopRequest(int type, int version) {
        super(type, version);
    }

    @Override
    public final void read(MessageReader reader) throws ParseException {
        // Every request starts with the version and then the cookie, in this order. read is final,
        // so no subclass can change the order.
        clientVersion = reader.readInt();
        sessionCookie = reader.readBytes();
        // After read the cookie is never null, though it can be empty. Before read it is null.
        if (sessionCookie == null) sessionCookie = new byte[0];
        readFields(reader);
    }

    protected abstract void readFields(MessageReader reader) throws ParseException;

    /**
     * This is the client version from the body, not the frame version given to the constructor.
     */
    public int getVersion() {
        return clientVersion;
    }

    public String getMessageName() {
        return getClass().getSimpleName();
    }

    public byte[] getSessionCookie() {
        return sessionCookie;
    }
}
