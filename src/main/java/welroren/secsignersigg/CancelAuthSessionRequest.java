package welroren.secsignersigg;

/**
 * Request 2006 of the binary portal protocol: authSessionId.
 */
public class CancelAuthSessionRequest extends GetAuthSessionStateRequest {

    public CancelAuthSessionRequest(int type, int version) {
        // Adds no fields; the authSessionId is read as in GetAuthSessionStateRequest.
        super(type, version);
    }
}
