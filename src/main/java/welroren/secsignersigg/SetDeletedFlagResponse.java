package welroren.secsignersigg;

/**
 * Response 2024 of the binary portal protocol: the status.
 */
public class SetDeletedFlagResponse extends PortalMessage {

    public SetDeletedFlagResponse(int status) {
        // Type 2024 answers request 2023; only the status follows.
        super(2024, 1);
        setStatusValue(status);
    }
}
