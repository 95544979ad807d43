/*
 * Declares the calls of the portal's binary protocol, each answering a response object for the
 * caller to send. Apart from the log-in calls and getLastPartNumber, every method takes the raw
 * session cookie bytes and can throw BadRequestException; most also take a database Connection, so
 * each call works on the connection the caller passes in. The log-in calls address an
 * authentication session by SecSign ID or by numeric id instead of a cookie. Uploads and downloads
 * are split into calls that share an objectKey string, next to single-call variants for small
 * documents.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.List;

/**
 * The portal data as the binary portal protocol ({@link PortalClientHandler}) sees it: each call
 * names the client's session by its cookie and answers the response to send. The portal data
 * service {@link SecSignIdService} implements it. Item types: 1 folder, 2 document, 3 message.
 */
public interface PortalService {

    /**
     * The state of an authentication session as the client polls it.
     */
    interface SessionState {

        /**
         * The three getters are all the poll returns; the interface gives no meaning to the status
         * numbers, so callers must take them from the implementation.
         */
        int getStatus();

        String getRealUserName();

        byte[] getEncryptedPrivateKey();
    }

    /**
     * @return the SecSign ID of the logged-in session of the cookie.
     * @throws BadRequestException 401 when the cookie names no such session.
     */
    String getSecSignId(byte[] cookie) throws BadRequestException;

    /**
     * Starts a log-in without a cookie or a connection; the client's InetAddress and ClientInfo go
     * with it, and an unknown account is reported as AccountNotFoundException, not
     * BadRequestException.
     */
    AuthSessionResult createAuthSession(String secSignId, Long portalId, String serviceName, ClientInfo clientInfo, String appName, String url,
            InetAddress client) throws AccountNotFoundException;

    /**
     * Like createAuthSession, but with a label and two message texts, and it runs on the caller's
     * connection.
     */
    AuthSessionResult createApiAuthSession(String secSignId, Long portalId, String label, String message, ClientInfo clientInfo, String message2,
            String url, InetAddress client, Connection con) throws AccountNotFoundException;

    /**
     * Polls by the numeric authSessionId rather than by cookie, and answers the SessionState
     * declared above.
     */
    SessionState getAuthSessionState(long authSessionId, Connection con) throws AccountNotFoundException;

    /**
     * Cancels on the id alone; like createAuthSession it takes the client address but no
     * connection.
     */
    void cancelAuthSession(long authSessionId, InetAddress client) throws AccountNotFoundException;

    /**
     * checkSession and logout both name the session only by its cookie bytes.
     */
    CheckSessionResponse checkSession(byte[] cookie, Connection con) throws BadRequestException;

    LogoutResponse logout(byte[] cookie, Connection con) throws BadRequestException;

    /**
     * The filter array is passed through unchanged; its format is up to the implementation.
     */
    FoldersResponse getFolders(byte[] cookie, String[] filter, Connection con) throws AccountNotFoundException, BadRequestException;

    FolderContentResponse getFolderContent(long folderId, byte[] cookie, int options, Connection con) throws BadRequestException;

    CreateFolderResponse createFolder(byte[] cookie, long parentFolderId, String name, Connection con) throws BadRequestException;

    /**
     * itemType takes the item-type codes from the interface comment; deleteItem and setDeletedFlag
     * both address an item by id together with its type, so the same id may name different items
     * of different types.
     */
    DeleteItemResponse deleteItem(byte[] cookie, long itemId, int itemType, long versionId, Connection con) throws BadRequestException;

    RenameFolderResponse renameFolder(byte[] cookie, long folderId, String name, Connection con) throws BadRequestException;

    MoveFolderResponse moveFolder(byte[] cookie, long folderId, long targetFolderId, Connection con) throws BadRequestException;

    RenameDocResponse renameDoc(byte[] cookie, long docId, String name, Connection con) throws BadRequestException;

    /**
     * Sets or clears a flag through the boolean deleted, instead of removing the item;
     * getDeletedItems is the matching listing call.
     */
    SetDeletedFlagResponse setDeletedFlag(byte[] cookie, long itemId, int itemType, boolean deleted, Connection con)
            throws AccountNotFoundException, BadRequestException;

    DeletedItemsResponse getDeletedItems(byte[] cookie, Connection con) throws AccountNotFoundException, BadRequestException;

    /**
     * Moves documents and folders in one call, so either array may carry the whole move; moveMode
     * is an int whose values the interface does not fix.
     */
    MoveItemsResponse moveItems(byte[] cookie, long[] docIds, long[] folderIds, long sourceFolderId, long targetFolderId, int moveMode,
            Connection con) throws AccountNotFoundException, BadRequestException;

    RecursiveDocListResponse getRecursiveDocList(byte[] cookie, long folderId, Connection con) throws BadRequestException;

    /**
     * Creates several folders under one parent from an array of path strings in a single call.
     */
    FolderHierarchyResponse createFolderHierarchy(byte[] cookie, long parentFolderId, String[] paths, Connection con)
            throws AccountNotFoundException, BadRequestException;

    ChangeFolderSortingResponse changeFolderSorting(byte[] cookie, long folderId, int sortColumn, int sortDirection, Connection con)
            throws AccountNotFoundException, BadRequestException;

    DocumentVersionsResponse getDocumentVersions(byte[] cookie, long docId, Connection con) throws BadRequestException;

    SearchResponse search(byte[] cookie, String[] terms, Connection con) throws BadRequestException;

    /**
     * One call serves three actions, chosen by the int action; noteId and text go with whichever
     * action is chosen.
     */
    NoteResponse createUpdateDeleteNote(byte[] cookie, long itemId, int itemType, long noteId, String text, int action, Connection con)
            throws AccountNotFoundException, BadRequestException;

    QuotaResponse getQuota(byte[] cookie, Connection con) throws AccountNotFoundException, BadRequestException;

    UserHistoryResponse getUserHistory(byte[] cookie, long startTime, int maxEntries, Connection con) throws BadRequestException;

    /**
     * Shared links are created for an item by id and type, then updated or deleted by the linkId
     * alone.
     */
    CreateSharedLinkResponse createSharedLink(byte[] cookie, long itemId, int itemType, int expiration, String password, Long portalId,
            Connection con) throws AccountNotFoundException, BadRequestException;

    DeleteSharedLinkResponse deleteSharedLink(byte[] cookie, long linkId, Connection con) throws AccountNotFoundException, BadRequestException;

    UpdateSharedLinkResponse updateSharedLink(byte[] cookie, long linkId, int expiration, String password, boolean active,
            boolean allowDownload, boolean allowUpload, Connection con) throws AccountNotFoundException, BadRequestException;

    AcceptFolderInvitationResponse acceptFolderInvitation(byte[] cookie, long invitationId, long folderId, Connection con)
            throws AccountNotFoundException, BadRequestException;

    FolderAccessResponse createOrUpdateFolderAccess(byte[] cookie, long folderId, String secSignId, int accessRights, String email,
            String messageText, int expiration, Long portalId, Connection con) throws AccountNotFoundException, BadRequestException;

    DeleteFolderAccessResponse deleteFolderAccess(byte[] cookie, long folderId, String secSignId, String email, Connection con)
            throws AccountNotFoundException, BadRequestException;

    AcceptedFoldersResponse getAcceptedFolders(byte[] cookie, String[] filter, Connection con) throws AccountNotFoundException, BadRequestException;

    DonoredFoldersResponse getDonoredFolders(byte[] cookie, String[] filter, Connection con) throws AccountNotFoundException, BadRequestException;

    /**
     * initiateUpload takes no connection, while uploadDocPart, completeUpload and
     * cancelUploadDownload address the upload by its objectKey string, not by folder.
     */
    InitiateUploadResponse initiateUpload(byte[] cookie, long folderId, String fileName, String mimeType, long fileSize, long creationTime,
            byte[] checksum) throws BadRequestException;

    UploadDocPartResponse uploadDocPart(byte[] cookie, String objectKey, int partNumber, byte[] data, Connection con) throws BadRequestException;

    UploadResultResponse completeUpload(byte[] cookie, String objectKey, Connection con) throws BadRequestException;

    /**
     * Single-call upload: the whole content arrives in data, with the same checksum and
     * creationTime as initiateUpload takes.
     */
    UploadResultResponse uploadSmallDoc(byte[] cookie, long folderId, String fileName, String mimeType, byte[] data, long creationTime,
            byte[] checksum, Connection con) throws BadRequestException;

    CancelUploadDownloadResponse cancelUploadDownload(byte[] cookie, String objectKey, boolean upload, Connection con)
            throws AccountNotFoundException, BadRequestException;

    /**
     * The caller chooses partCount and partSize; the later part calls use the objectKey instead.
     */
    InitiateDownloadResponse initiateDownload(byte[] cookie, long docId, int partCount, int partSize, Connection con) throws BadRequestException;

    /**
     * @return the number of the last part of the download (parts count from 1).
     */
    int getLastPartNumber(String objectKey) throws BadRequestException;

    /**
     * Parts count from 1, so a download of 4 parts takes partNumber 1 to 4, and getLastPartNumber
     * answers 4.
     */
    DownloadPartResponse downloadPart(byte[] cookie, String objectKey, int partNumber, Connection con)
            throws AccountNotFoundException, BadRequestException;

    DownloadSmallDocResponse downloadSmallDoc(byte[] cookie, long docId, Connection con) throws BadRequestException;

    MessageResponse getMessage(byte[] cookie, long messageId, Connection con) throws AccountNotFoundException, BadRequestException;

    /**
     * sendMessage and sendMultipartMessage take the same fields, except that the multipart one
     * also takes a partCount; both answer UploadResultResponse, like the upload calls.
     */
    UploadResultResponse sendMessage(byte[] cookie, List<String> to, List<String> cc, List<String> bcc, String subject, String text,
            UploadedFile[] attachments, long draftId, long replyToMessageId, Connection con) throws AccountNotFoundException, BadRequestException;

    UploadResultResponse sendMultipartMessage(byte[] cookie, List<String> to, List<String> cc, List<String> bcc, String subject, String text,
            UploadedFile[] attachments, long draftId, long replyToMessageId, int partCount, Connection con)
            throws AccountNotFoundException, BadRequestException;

    DraftListResponse getDraftList(byte[] cookie, Connection con) throws AccountNotFoundException, BadRequestException;

    DraftResponse getDraft(byte[] cookie, long draftId, Connection con) throws AccountNotFoundException, BadRequestException;

    /**
     * A draft can carry both a draftId and a messageId, with the same recipient lists and
     * attachments that sendMessage takes.
     */
    StoreDraftResponse storeDraft(byte[] cookie, long draftId, long messageId, List<String> to, List<String> cc, List<String> bcc,
            String subject, String text, UploadedFile[] attachments, Connection con) throws AccountNotFoundException, BadRequestException;

    DeleteDraftResponse deleteDraft(byte[] cookie, long draftId, Connection con) throws AccountNotFoundException, BadRequestException;

    SendEmailResponse sendEmail(byte[] cookie, String email, String subject, String text, Connection con)
            throws AccountNotFoundException, BadRequestException;

    ConfirmEmailResponse sendConfirmEmail(byte[] cookie, String email, Connection con) throws AccountNotFoundException, BadRequestException;

    ValidateSecSignIdResponse validateSecSignId(byte[] cookie, String secSignId, Connection con) throws AccountNotFoundException, BadRequestException;

    FindSecSignIdResponse findSecSignIds(byte[] cookie, String pattern, Connection con) throws AccountNotFoundException, BadRequestException;

    AddressBookResponse getAddressBook(byte[] cookie, Connection con) throws BadRequestException;

    AddressBookEntryResponse createOrUpdateAddressBookEntry(byte[] cookie, String secSignId, String details, Connection con)
            throws AccountNotFoundException, BadRequestException;

    DeleteAddressBookEntryResponse deleteAddressBookEntry(byte[] cookie, String secSignId, Connection con)
            throws AccountNotFoundException, BadRequestException;

    SecSignIdDetailsResponse updateSecSignIdDetails(byte[] cookie, String[] details, Connection con)
            throws AccountNotFoundException, BadRequestException;

    /**
     * Fetches certificates for several SecSign IDs at once; setEncryptionCertificate takes no
     * SecSign ID, only the cookie and the raw certificate bytes.
     */
    EncryptionCertificatesResponse getEncryptionCertificates(byte[] cookie, String[] secSignIds, Connection con) throws BadRequestException;

    SetEncryptionCertificateResponse setEncryptionCertificate(byte[] cookie, byte[] certificate, Connection con) throws BadRequestException;
}
