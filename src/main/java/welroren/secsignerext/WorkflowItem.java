package welroren.secsignerext;

/**
 * A document of a workflow: either a file of the document store (with its signature and backup
 * files) or a document held in memory.
 */
public interface WorkflowItem {

    /**
     * The item's identifier. It may be null before the item is stored.
     */
    Long getId();

    String getFilePath();

    String getSignaturePath();

    String getBackupPath();

    /**
     * @return the file that holds the document, or null when the item holds it.
     */
    String getStorageFile();

    /**
     * The document held in memory. For such an item, getStorageFile() returns null.
     */
    byte[] getDocument();
}
