/*
 * Decodes a request that changes a shared link: readFields pulls six values from the reader in a
 * fixed sequence into fields, and the getters hand them out unchanged.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2033 of the binary portal protocol: linkId, expiration, accessPassword, active, allowDownload, allowUpload.
 */
public class UpdateSharedLinkRequest extends PortalApiDesktopRequest {

    private long linkId;

    private int expiration;

    private String accessPassword;

    private Boolean active;

    private Boolean allowDownload;

    private Boolean allowUpload;

    public UpdateSharedLinkRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The reads take values from the message in turn, so this sequence must match the layout
        // of request 2033; swapping two reads would put one field's data into another.
        linkId = reader.readLong();
        expiration = reader.readInt();
        accessPassword = reader.readString();
        active = reader.readFlag();
        allowDownload = reader.readFlag();
        allowUpload = reader.readFlag();
    }

    public long getLinkId() {
        return linkId;
    }

    public int getExpiration() {
        return expiration;
    }

    public String getAccessPassword() {
        return accessPassword;
    }

    public Boolean getActive() {
        return active;
    }

    public Boolean getAllowDownload() {
        return allowDownload;
    }

    public Boolean getAllowUpload() {
        return allowUpload;
    }
}
