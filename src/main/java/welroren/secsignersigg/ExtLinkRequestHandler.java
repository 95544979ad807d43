package welroren.secsignersigg;

/**
 * Marks a page that a client reaches through an external link or the API, not only from the
 * portal's own pages.
 */
public interface ExtLinkRequestHandler {
}
