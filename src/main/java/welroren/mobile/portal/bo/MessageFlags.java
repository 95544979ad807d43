package welroren.mobile.portal.bo;

/**
 * The owner's flags of his copy of a message.
 */
public class MessageFlags {

    private final boolean read;

    /**
     * SdeMessage.getFlags builds it only when its read flag is set.
     */
    public MessageFlags(boolean read) { this.read = read; }

    public boolean isRead() { return read; }
}
