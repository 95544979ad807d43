/*
 * Reads the body of a search request of the binary protocol: a list of search strings.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2107 of the binary portal protocol: searchTerms.
 */
public class SearchRequest extends PortalApiDesktopRequest {

    private java.util.List<String> searchTerms;

    public SearchRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The terms arrive as one string list, in the client's order.
        searchTerms = reader.readStringList();
    }

    public java.util.List<String> getSearchTerms() {
        return searchTerms;
    }
}
