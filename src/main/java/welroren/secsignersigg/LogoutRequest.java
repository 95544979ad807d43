package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2093 of the binary portal protocol (no fields beyond the session cookie).
 */
public class LogoutRequest extends PortalApiDesktopRequest {

    public LogoutRequest(int type, int version) {
        super(type, version);
    }

    /**
     * The body carries no fields of this request, so nothing is read.
     */
    @Override
    protected void readFields(MessageReader reader) throws ParseException {
    }
}
