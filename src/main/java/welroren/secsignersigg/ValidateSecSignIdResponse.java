package welroren.secsignersigg;

/**
 * Response 2044 of the binary portal protocol: the status, valid.
 */
public class ValidateSecSignIdResponse extends PortalMessage {

    public ValidateSecSignIdResponse(int status, boolean valid) {
        // This answers request 2043. The status is set before the validity flag is added.
        super(2044, 1);
        setStatusValue(status);
        add(valid);
    }
}
