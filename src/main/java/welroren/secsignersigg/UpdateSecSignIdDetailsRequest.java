/*
 * Decodes a details-update request body into a single string array, which callers read through
 * getDetails after readFields has run.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2089 of the binary portal protocol: details.
 */
public class UpdateSecSignIdDetailsRequest extends PortalApiDesktopRequest {

    /**
     * Stays null until readFields runs.
     */
    private String[] details;

    public UpdateSecSignIdDetailsRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        details = reader.readStrings();
    }

    public String[] getDetails() {
        return details;
    }
}
