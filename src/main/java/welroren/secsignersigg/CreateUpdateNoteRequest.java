/*
 * Decodes a note request from a MessageReader into five fields, which the getters return
 * unchanged.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2087 of the binary portal protocol: itemId, itemType, noteId, noteText, action.
 */
public class CreateUpdateNoteRequest extends PortalApiDesktopRequest {

    private long itemId;

    private int itemType;

    private long noteId;

    private String noteText;

    private int action;

    public CreateUpdateNoteRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The reads follow the field order given above. Moving one read would hand each later
        // value to the wrong field.
        itemId = reader.readLong();
        itemType = reader.readInt();
        noteId = reader.readLong();
        noteText = reader.readString();
        action = reader.readInt();
    }

    public long getItemId() {
        return itemId;
    }

    public int getItemType() {
        return itemType;
    }

    public long getNoteId() {
        return noteId;
    }

    public String getNoteText() {
        return noteText;
    }

    public int getAction() {
        return action;
    }
}
