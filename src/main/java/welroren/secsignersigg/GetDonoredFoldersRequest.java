package welroren.secsignersigg;

/**
 * Request 2095 of the binary portal protocol: filter.
 */
public class GetDonoredFoldersRequest extends GetAcceptedFoldersRequest {

    /**
     * Reads the filter exactly as GetAcceptedFoldersRequest does.
     */
    public GetDonoredFoldersRequest(int type, int version) {
        super(type, version);
    }
}
