/*
 * Holds the invitation id and the folder id of a binary portal request; readFields fills both from
 * the message reader, and each getter returns zero until it has run.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2035 of the binary portal protocol: invitationId, folderId.
 */
public class AcceptFolderInvitationRequest extends PortalApiDesktopRequest {

    private long invitationId;

    private long folderId;

    public AcceptFolderInvitationRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The invitation id comes first and the folder id second, so swapping these reads would
        // mix up the two ids.
        invitationId = reader.readLong();
        folderId = reader.readLong();
    }

    public long getInvitationId() {
        return invitationId;
    }

    public long getFolderId() {
        return folderId;
    }
}
