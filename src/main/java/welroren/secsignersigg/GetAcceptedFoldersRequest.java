/*
 * Carries a list of filter strings decoded from the message body by readFields;
 * GetDonoredFoldersRequest inherits it unchanged.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2047 of the binary portal protocol: filter.
 */
public class GetAcceptedFoldersRequest extends PortalApiDesktopRequest {

    private String[] filter;

    public GetAcceptedFoldersRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // This is never null, because a count of zero or less gives an empty array, but single
        // entries may be null.
        filter = reader.readStrings();
    }

    public String[] getFilter() {
        return filter;
    }
}
