package welroren.secsignersigg;

/**
 * Response 2018 of the binary portal protocol: the status.
 */
public class RenameFolderResponse extends PortalMessage {

    public RenameFolderResponse(int status) {
        // Type 2018 answers request 2017 and carries only the status.
        super(2018, 1);
        setStatusValue(status);
    }
}
