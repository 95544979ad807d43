/*
 * Decodes a message-sending request from a MessageReader: a string list, two strings, a file
 * array, two longs and an int, read in that fixed order into fields that the getters return as
 * stored.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2062 of the binary portal protocol: destinations, subject, messageText, attachmentDocsData, draftId, replyToMessageId, partCount.
 */
public class SendMsgRequest extends PortalApiDesktopRequest {

    private java.util.List<String> destinations;

    private String subject;

    private String messageText;

    private UploadedFile[] attachmentDocsData;

    private long draftId;

    private long replyToMessageId;

    private int partCount;

    public SendMsgRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // Each read consumes the next value from the reader, so this order is the wire layout, and
        // reordering or skipping one shifts every later field.
        destinations = reader.readStringList();
        subject = reader.readString();
        messageText = reader.readString();
        attachmentDocsData = reader.readFiles();
        draftId = reader.readLong();
        replyToMessageId = reader.readLong();
        partCount = reader.readInt();
    }

    /**
     * Hands out the stored list itself, so a caller that changes it changes this request too.
     */
    public java.util.List<String> getDestinations() {
        return destinations;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessageText() {
        return messageText;
    }

    public UploadedFile[] getAttachmentDocsData() {
        return attachmentDocsData;
    }

    public long getDraftId() {
        return draftId;
    }

    public long getReplyToMessageId() {
        return replyToMessageId;
    }

    public int getPartCount() {
        return partCount;
    }
}
