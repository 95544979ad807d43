package welroren.secsignerext;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Deletes the stored files of workflow items from the document store.
 */
final public class DocumentStoreCleaner
{
    /**
     * Deletes the document, signature and backup files of the given items
     * in a task of the worker pool.
     */
    public static void deleteDocuments(final Collection<? extends WorkflowItem> workflowItems) throws ServiceException
    {
        // Null or empty input returns at once without queuing a task on the worker pool.
        if (CollectionUtil.isEmpty(workflowItems))
        {
            return;
        }

        // Deletion runs on the worker pool, so files may still exist when this method returns.
        ServerContext.current().getWorkerPool().runTask(() ->
        {
            deleteDocumentFiles(workflowItems);
            return null;
        });
    }

    private static void deleteDocumentFiles(@NotNull final Collection<? extends WorkflowItem> workflowItems)
    {
        for (final WorkflowItem workflowItem : workflowItems)
        {
            deleteFile(workflowItem.getFilePath());
            deleteFile(workflowItem.getSignaturePath());
            deleteFile(workflowItem.getBackupPath());
        }
    }

    private static void deleteFile(final String filePath)
    {
        // Blank paths are skipped, so items without a signature or backup file are allowed.
        if (StringUtil.isBlank(filePath))
        {
            return;
        }

        Log.info("Delete " + filePath + " in document store.");
        // The result of delete() is ignored, so a file that is missing or locked fails silently.
        new File(filePath).delete();
    }

    public static void deleteDocument(final WorkflowItem workflowItem) throws ServiceException
    {
        deleteDocuments(Collections.singletonList(workflowItem));
    }
}
