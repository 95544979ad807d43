package welroren.secsignersigg;

/**
 * An item of the portal store that a list may hold: a folder, a document or a message.
 */
public interface PortalItem {
}
