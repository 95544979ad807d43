/*
 * Decodes a request to check a SecSign ID: readFields reads one string, and getSecSignId returns
 * it, null until then.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2043 of the binary portal protocol: secSignId.
 */
public class ValidateSecSignIdRequest extends PortalApiDesktopRequest {

    private String secSignId;

    public ValidateSecSignIdRequest(int type, int version) {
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
