/*
 * Carries the SecSign ID strings sent in the message body, decoded by readFields as a counted
 * string list.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2109 of the binary portal protocol: secSignIds.
 */
public class GetEncryptionCertificatesRequest extends PortalApiDesktopRequest {

    private String[] secSignIds;

    public GetEncryptionCertificatesRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // A count of zero or less gives an empty array, and an entry whose length is negative
        // comes back as null.
        secSignIds = reader.readStrings();
    }

    public String[] getSecSignIds() {
        return secSignIds;
    }
}
