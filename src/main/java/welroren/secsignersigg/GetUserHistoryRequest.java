/*
 * Carries a start time and an entry limit, which readFields reads in sequence from the message
 * body.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2105 of the binary portal protocol: startTime, maxEntries.
 */
public class GetUserHistoryRequest extends PortalApiDesktopRequest {

    private long startTime;

    private int maxEntries;

    public GetUserHistoryRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The body holds twelve bytes in this order: the eight-byte start time, then the four-byte
        // limit; fewer bytes throw ParseException.
        startTime = reader.readLong();
        maxEntries = reader.readInt();
    }

    public long getStartTime() {
        return startTime;
    }

    public int getMaxEntries() {
        return maxEntries;
    }
}
