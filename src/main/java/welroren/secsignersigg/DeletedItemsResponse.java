package welroren.secsignersigg;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;

/**
 * Response 2026 of the binary portal protocol: the status, folders, documents, messages.
 */
public class DeletedItemsResponse extends PortalMessage {

    public DeletedItemsResponse(int status, Folder[] folders, SdeDocument[] documents, SdeMessage[] messages) {
        // Type 2026, version 1. After the status, three arrays follow in the order folders,
        // documents, messages.
        super(2026, 1);
        setStatusValue(status);
        add(folders);
        add(documents);
        add(messages);
    }
}
