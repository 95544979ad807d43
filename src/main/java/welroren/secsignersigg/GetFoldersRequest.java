/*
 * Carries a list of folder filter strings, which readFields decodes from the message body as a
 * counted list.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2009 of the binary portal protocol: folderFilter.
 */
public class GetFoldersRequest extends PortalApiDesktopRequest {

    private String[] folderFilter;

    public GetFoldersRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // This is never null, since a count of zero or less gives an empty array, but entries may
        // be null.
        folderFilter = reader.readStrings();
    }

    public String[] getFolderFilter() {
        return folderFilter;
    }
}
