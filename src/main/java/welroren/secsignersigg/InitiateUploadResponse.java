package welroren.secsignersigg;

/**
 * Response 2050 of the binary portal protocol: the status, objectKey.
 */
public class InitiateUploadResponse extends PortalMessage {

    public InitiateUploadResponse(int status, String objectKey) {
        super(2050, 1);
        // The status is set first, then the objectKey is added in wire order.
        setStatusValue(status);
        add(objectKey);
    }
}
