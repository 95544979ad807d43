package welroren.secsignersigg;

/**
 * Response 2064 of the binary portal protocol: an upload whose parts have not all come yet; the
 * fields of {@link UploadResultResponse}.
 */
public class UploadPendingResponse extends UploadResultResponse {

    public UploadPendingResponse(int status) {
        // The fields are the same as in 2054; only the message type differs.
        super(2064, status);
    }
}
