/*
 * Decodes request 2031. Its single long link id is read in readFields and returned by getLinkId.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2031 of the binary portal protocol: linkId.
 */
public class DeleteSharedLinkRequest extends PortalApiDesktopRequest {

    private long linkId;

    public DeleteSharedLinkRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        linkId = reader.readLong();
    }

    public long getLinkId() {
        return linkId;
    }
}
