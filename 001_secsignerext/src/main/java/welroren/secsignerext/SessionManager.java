package welroren.secsignerext;

/**
 * The session of the user who makes a request; it lives for the request.
 */
public interface SessionManager {
}
