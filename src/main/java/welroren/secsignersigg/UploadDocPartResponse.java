package welroren.secsignersigg;

/**
 * Response 2052 of the binary portal protocol: the status, partNumber, receivedBytes.
 */
public class UploadDocPartResponse extends PortalMessage {

    public UploadDocPartResponse(int status, int partNumber, long receivedBytes) {
        super(2052, 1);
        setStatusValue(status);
        // The int partNumber is written first, then receivedBytes as a long.
        add(partNumber);
        add(receivedBytes);
    }
}
