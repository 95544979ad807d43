package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2095 of the binary portal protocol: filter.
 */
public class GetDonoredFoldersRequest extends PortalApiDesktopRequest {

    private String[] filter;

    public GetDonoredFoldersRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        filter = reader.readStrings();
    }

    public String[] getFilter() {
        return filter;
    }
}
