package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2000 of the binary portal protocol: secSignId.
 */
public class AuthSessionRequest extends PortalApiDesktopRequest {

    private String secSignId;

    public AuthSessionRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        secSignId = reader.readString();
    }

    public String getSecSignId() {
        return secSignId;
    }
}
