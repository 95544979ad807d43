/*
 * Carries one auth session id read from the message body; the id stays zero until readFields runs.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2002 of the binary portal protocol: authSessionId.
 */
public class GetAuthSessionStateRequest extends PortalApiDesktopRequest {

    private long authSessionId;

    public GetAuthSessionStateRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // This consumes two big-endian ints, eight bytes in all, and fewer remaining bytes throw
        // ParseException.
        authSessionId = reader.readLong();
    }

    public long getAuthSessionId() {
        return authSessionId;
    }
}
