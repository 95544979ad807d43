package welroren.secsignersigg;

/**
 * Response 2036 of the binary portal protocol: the status.
 */
public class AcceptFolderInvitationResponse extends PortalMessage {

    public AcceptFolderInvitationResponse(int status) {
        // Type 2036, version 1. The status is the only field.
        super(2036, 1);
        setStatusValue(status);
    }
}
