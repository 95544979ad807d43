package welroren.secsignersigg;

/**
 * A portal request handler that builds the pages of the portal (see
 * {@link PortalRequestHandler#buildResponse}) besides answering its AJAX requests.
 */
public interface PortalRequestProcessor {
}
