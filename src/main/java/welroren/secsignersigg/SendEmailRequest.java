/*
 * Decodes a request body of three strings read one after another from a MessageReader, keeping
 * them in fields for the getters.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2041 of the binary portal protocol: emailAddress, subject, messageText.
 */
public class SendEmailRequest extends PortalApiDesktopRequest {

    private String emailAddress;

    private String subject;

    private String messageText;

    public SendEmailRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The reads must follow the wire order of address, subject and text, since swapping two
        // calls would put each string in the wrong field.
        emailAddress = reader.readString();
        subject = reader.readString();
        messageText = reader.readString();
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessageText() {
        return messageText;
    }
}
