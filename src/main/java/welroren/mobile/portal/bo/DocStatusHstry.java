/*
 * Records one change to a document in the owner's activity history. To the inherited owner, name,
 * change type, author, date and detail it adds the document's id, the folder or message that holds
 * it, and a size. DocStatus wraps such an entry to expose its date, author and change type.
 */
package welroren.mobile.portal.bo;

/**
 * A change of a document in the history.
 */
public class DocStatusHstry extends StatusHstry {

    private Long documentId;

    private Long folderId;

    private Long messageId;

    private Long size;

    /**
     * A fixed value per subclass; FolderStatusHstry returns 0, so a reader of mixed entries can
     * tell document changes from folder changes by this value alone.
     */
    @Override
    public int getHistoryType() { return 3; }

    public Long getDocumentId() { return documentId; }

    public void setDocumentId(Long documentId) { this.documentId = documentId; }

    public Long getFolderId() { return folderId; }

    public void setFolderId(Long folderId) { this.folderId = folderId; }

    public Long getMessageId() { return messageId; }

    public void setMessageId(Long messageId) { this.messageId = messageId; }

    public Long getSize() { return size; }

    public void setSize(Long size) { this.size = size; }
}
