package welroren.mobile.portal.bo;

/**
 * A change of a folder in the history.
 */
public class FolderStatusHstry extends StatusHstry {

    private Long folderId;

    /**
     * The number of items that the change concerned.
     */
    private Integer count;

    /**
     * 0 marks a folder entry.
     */
    @Override
    public int getHistoryType() { return 0; }

    /**
     * Returns the id as a decimal string, e.g. 42L gives "42"; null stays null.
     */
    public String getFolderId() { return folderId == null ? null : folderId.toString(); }

    public void setFolderId(Long folderId) { this.folderId = folderId; }

    public Integer getCount() { return count; }

    public void setCount(Integer count) { this.count = count; }
}
