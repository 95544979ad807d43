package welroren.secsignersigg;

/**
 * Response 2022 of the binary portal protocol: the status.
 */
public class RenameDocResponse extends PortalMessage {

    public RenameDocResponse(int status) {
        // Type 2022 answers request 2021 and carries only the status.
        super(2022, 1);
        setStatusValue(status);
    }
}
