/*
 * Carries a portal request that creates or changes a SecSign ID's access to a folder: the folder
 * id, the ID, the access rights, an email address, a message text and an expiration.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2037 of the binary portal protocol: folderId, secSignId, accessRights, emailAddress, messageText, expiration.
 */
public class CreateUpdateFolderAccessRequest extends PortalApiDesktopRequest {

    private long folderId;

    private String secSignId;

    private int accessRights;

    private String emailAddress;

    private String messageText;

    private int expiration;

    public CreateUpdateFolderAccessRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // Six values in a fixed order, long, string, int, string, string and int; each read takes
        // the next value, so the order must match the sender's.
        folderId = reader.readLong();
        secSignId = reader.readString();
        accessRights = reader.readInt();
        emailAddress = reader.readString();
        messageText = reader.readString();
        expiration = reader.readInt();
    }

    public long getFolderId() {
        return folderId;
    }

    public String getSecSignId() {
        return secSignId;
    }

    public int getAccessRights() {
        return accessRights;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getMessageText() {
        return messageText;
    }

    public int getExpiration() {
        return expiration;
    }
}
