/*
 * Decodes request 2015 into an item id, an item type and a version id, which the getters return
 * unchanged.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2015 of the binary portal protocol: itemId, itemType, versionId.
 */
public class DeleteItemRequest extends PortalApiDesktopRequest {

    private long itemId;

    private int itemType;

    private long versionId;

    public DeleteItemRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The int type sits between the two longs. Reordering the reads would give values to the
        // wrong fields.
        itemId = reader.readLong();
        itemType = reader.readInt();
        versionId = reader.readLong();
    }

    public long getItemId() {
        return itemId;
    }

    public int getItemType() {
        return itemType;
    }

    public long getVersionId() {
        return versionId;
    }
}
