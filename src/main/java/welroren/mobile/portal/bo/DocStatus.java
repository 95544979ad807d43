package welroren.mobile.portal.bo;

import java.util.Date;

/**
 * The last change of a document, from its history.
 */
public class DocStatus {

    /**
     * Every getter reads this entry, so it must not be null.
     */
    private final DocStatusHstry last;

    public DocStatus(DocStatusHstry last) { this.last = last; }

    public Date getModificationDate() { return last.getDate(); }

    public String getModifiedBy() { return last.getModifiedBy(); }

    public Integer getChangeType() { return last.getChangeType(); }
}
