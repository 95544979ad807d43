package welroren.secsignersigg;

/**
 * Response 2057 of the binary portal protocol: the status.
 */
public class CancelUploadDownloadResponse extends PortalMessage {

    public CancelUploadDownloadResponse(int status) {
        // Message type 2057; the status is the only content this response adds.
        super(2057, 1);
        setStatusValue(status);
    }
}
