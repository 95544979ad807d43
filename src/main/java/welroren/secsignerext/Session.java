package welroren.secsignerext;

/**
 * The session of the signing client with its server.
 */
public interface Session {
}
