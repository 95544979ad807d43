package welroren.secsignerext;

/**
 * Lifetime of a service: created per request, or shared without request state.
 */
public enum ScopeType {

    /**
     * Created anew for each request; may use the request's connection and session.
     */
    REQUEST,

    /**
     * Shared by all requests; holds no request state.
     */
    STATELESS,;

}
