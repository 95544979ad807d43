/*
 * Decodes request 2039 into a long folder id followed by two strings, which the getters return
 * unchanged.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2039 of the binary portal protocol: folderId, secSignId, emailAddress.
 */
public class DeleteFolderAccessRequest extends PortalApiDesktopRequest {

    private long folderId;

    private String secSignId;

    private String emailAddress;

    public DeleteFolderAccessRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The order follows the wire layout. Because secSignId and emailAddress are both strings,
        // swapping their reads would exchange the values without any parse error.
        folderId = reader.readLong();
        secSignId = reader.readString();
        emailAddress = reader.readString();
    }

    public long getFolderId() {
        return folderId;
    }

    public String getSecSignId() {
        return secSignId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
