/*
 * Parses request 2023 of the binary portal protocol into three fields and exposes them through
 * getters; until readFields runs they hold zero and false.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2023 of the binary portal protocol: itemId, itemType, deletedFlag.
 */
public class SetDeletedFlagRequest extends PortalApiDesktopRequest {

    private long itemId;

    private int itemType;

    private boolean deletedFlag;

    public SetDeletedFlagRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // Reads in wire order (long, int, boolean); reordering would shift every later field.
        itemId = reader.readLong();
        itemType = reader.readInt();
        deletedFlag = reader.readBoolean();
    }

    public long getItemId() {
        return itemId;
    }

    public int getItemType() {
        return itemType;
    }

    public boolean getDeletedFlag() {
        return deletedFlag;
    }
}
