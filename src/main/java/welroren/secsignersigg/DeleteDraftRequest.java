package welroren.secsignersigg;

/**
 * Request 2071 of the binary portal protocol: draftId.
 */
public class DeleteDraftRequest extends GetDraftRequest {

    /**
     * Inherits the draftId field and its reading from GetDraftRequest.
     */
    public DeleteDraftRequest(int type, int version) {
        super(type, version);
    }
}
