/*
 * Holds a SecSign ID, its label and a description of the call, which readFields reads from a
 * binary portal request message in that order.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 3000 of the binary portal protocol: secSignId, secSignIdLabel, callDescription.
 */
public class AuthSessionApiRequest extends PortalApiDesktopRequest {

    private String secSignId;

    private String secSignIdLabel;

    private String callDescription;

    public AuthSessionApiRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The three strings must be read in the order the sender wrote them, and each field stays
        // null until readFields has run.
        secSignId = reader.readString();
        secSignIdLabel = reader.readString();
        callDescription = reader.readString();
    }

    public String getSecSignId() {
        return secSignId;
    }

    public String getSecSignIdLabel() {
        return secSignIdLabel;
    }

    public String getCallDescription() {
        return callDescription;
    }
}
