package welroren.secsignerext;

/**
 * A document that arrived in a user's inbox.
 */
public class InboxEntry extends BusinessObject {
}
