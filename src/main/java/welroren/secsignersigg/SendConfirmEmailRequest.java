/*
 * Decodes a request whose body holds a single string, the email address, read from a MessageReader
 * into a field that the getter exposes.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2091 of the binary portal protocol: emailAddress.
 */
public class SendConfirmEmailRequest extends PortalApiDesktopRequest {

    private String emailAddress;

    public SendConfirmEmailRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        emailAddress = reader.readString();
    }

    /**
     * Returns null until readFields has run.
     */
    public String getEmailAddress() {
        return emailAddress;
    }
}
