/*
 * Carries one message id, read by readFields as an eight-byte big-endian long from the message
 * body.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2045 of the binary portal protocol: messageId.
 */
public class GetMessageRequest extends PortalApiDesktopRequest {

    private long messageId;

    public GetMessageRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // A body shorter than eight bytes throws ParseException.
        messageId = reader.readLong();
    }

    public long getMessageId() {
        return messageId;
    }
}
