/*
 * Carries what a portal request needs to create a shared link: the item's id and type, an
 * expiration and an access password.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2029 of the binary portal protocol: itemId, itemType, expiration, accessPassword.
 */
public class CreateSharedLinkRequest extends PortalApiDesktopRequest {

    private long itemId;

    private int itemType;

    private int expiration;

    private String accessPassword;

    public CreateSharedLinkRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The body holds a long, two ints and a string in this order; each read takes the next
        // value, so reordering the reads would shift every later field.
        itemId = reader.readLong();
        itemType = reader.readInt();
        expiration = reader.readInt();
        accessPassword = reader.readString();
    }

    public long getItemId() {
        return itemId;
    }

    public int getItemType() {
        return itemType;
    }

    public int getExpiration() {
        return expiration;
    }

    public String getAccessPassword() {
        return accessPassword;
    }
}
