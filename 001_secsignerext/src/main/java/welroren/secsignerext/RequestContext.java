package welroren.secsignerext;

/**
 * The context of a user's request, e.g. his authentication.
 */
public class RequestContext {
}
