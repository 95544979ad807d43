/*
 * Parses request 2069 of the binary portal protocol, a draft message with its ids, recipients,
 * subject, text and attachments, and exposes each field through a getter; all stay at zero or null
 * until readFields runs.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2069 of the binary portal protocol: draftId, messageId, destinations, subject, messageText, attachmentDocsData.
 */
public class StoreDraftRequest extends PortalApiDesktopRequest {

    private long draftId;

    private long messageId;

    private java.util.List<String> destinations;

    private String subject;

    private String messageText;

    private UploadedFile[] attachmentDocsData;

    public StoreDraftRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The six reads follow the field order of the message; moving one would misread every
        // field after it.
        draftId = reader.readLong();
        messageId = reader.readLong();
        destinations = reader.readStringList();
        subject = reader.readString();
        messageText = reader.readString();
        attachmentDocsData = reader.readFiles();
    }

    public long getDraftId() {
        return draftId;
    }

    public long getMessageId() {
        return messageId;
    }

    public java.util.List<String> getDestinations() {
        return destinations;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessageText() {
        return messageText;
    }

    /**
     * Returns the array read from the message itself, not a copy.
     */
    public UploadedFile[] getAttachmentDocsData() {
        return attachmentDocsData;
    }
}
