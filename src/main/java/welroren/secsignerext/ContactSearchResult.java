package welroren.secsignerext;

/**
 * An address book entry found by a search, with the name of its address book.
 */
public class ContactSearchResult extends SignerEntry {

    private String contactDirectoryName;

    public void setContactDirectoryName(String contactDirectoryName) {
        this.contactDirectoryName = contactDirectoryName;
    }

    /**
     * @return the name of the address book of the entry.
     */
    @Override
    public String getOrigin() {
        // Null until setContactDirectoryName is called, so such an entry has no origin.
        return contactDirectoryName;
    }
}
