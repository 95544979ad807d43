/*
 * Carries the session cookie that a portal request asks the server to check, read as raw bytes
 * from the body.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2099 of the binary portal protocol: checkedSessionCookie.
 */
public class CheckSessionRequest extends PortalApiDesktopRequest {

    private byte[] checkedSessionCookie;

    public CheckSessionRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        checkedSessionCookie = reader.readBytes();
    }

    /**
     * Returns the array itself, not a copy.
     */
    public byte[] getCheckedSessionCookie() {
        return checkedSessionCookie;
    }
}
