/*
 * Carries a single search pattern string, which readFields takes from the message body.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2085 of the binary portal protocol: searchPattern.
 */
public class FindSecSignIdRequest extends PortalApiDesktopRequest {

    private String searchPattern;

    public FindSecSignIdRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // This is null when the body encodes a negative length, and a body that is too short
        // throws ParseException.
        searchPattern = reader.readString();
    }

    public String getSearchPattern() {
        return searchPattern;
    }
}
